/*
 * Shows the counters of one inspection session and colours them by whether the session is still
 * open. `newInstance` puts the session into the arguments, and `onCreate` reads it back, so the
 * fragment has to be built through `newInstance`. `initUi` first runs every database count, then
 * writes the results into the inflated layout. It runs from `onViewCreated` and again from each
 * `onResume`, so the figures are read again whenever the fragment comes back to the front. The
 * host must implement the listener interface: `onAttach` enforces this, and a tap on the footer
 * hands the session back through `showLocation`.
 */
package com.zaltetro.crtm.inspeccion.fragments

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.db.getDatabase
import com.zaltetro.crtm.inspeccion.db.registers.SessionRow
import com.zaltetro.crtm.inspeccion.db.util.InspectionType
import com.zaltetro.crtm.inspeccion.db.util.IrregularitySetType

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.jetbrains.anko.AnkoLogger

/**
 * Bundle key that `newInstance` writes and `onCreate` reads; both sides must use the same key.
 */
private val ARG_PARAM_SESSION = "session"

/**
 * A simple [Fragment] subclass.
 * Use the [SummarySessionFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class SummarySessionFragment : Fragment(), AnkoLogger {
    /**
     * Assigned only in `onCreate`, and only when arguments exist; if the fragment is created
     * without arguments, the first access in `initUi` throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var sessionRow: SessionRow

    /**
     * Non-null only between `onAttach` and `onDetach`; the footer click dereferences it with `!!`.
     */
    private var listener: OnSummarySessionFragmentListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // `getParcelable` returns null when the key is absent, and `!!` turns that into a
            // `NullPointerException` during creation.
            sessionRow = it.getParcelable(ARG_PARAM_SESSION)!!
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_summary_session, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
    }

    /**
     * Each figure is its own query through `getDatabase(activity!!)`, so this needs an attached
     * activity and is called only from view and resume callbacks. The TTP total adds four
     * inspection types together: for example, 3 automatic, 1 manual, 0 personal and 2 impersonal
     * give 6. The three `getPenalties` calls differ only in their second argument: none, `true` or
     * `false`, which the inline labels name total, paid and to claim. All queries finish before
     * any view is touched.
     */
    private fun initUi() {
        // Placas
        val numberInspections = getDatabase(activity!!).getInspections(sessionRow, null)
        // Inspeccionados
        val numberPassenger = getDatabase(activity!!).getPassengers(sessionRow)
        // TTP
        val totalTtp = getDatabase(activity!!).getPassengers(sessionRow, InspectionType.TTP) + getDatabase(activity!!).getPassengers(sessionRow, InspectionType.TTP_MANUAL) +
                getDatabase(activity!!).getPassengers(sessionRow, InspectionType.TTP_MANUAL_PERSONAL) + getDatabase(activity!!).getPassengers(sessionRow, InspectionType.TTP_MANUAL_IMPERSONAL)
        // Con billete
        val totalTicket = getDatabase(activity!!).getPassengers(sessionRow, InspectionType.NORMAL_TICKET)
        // sin billeta
        val totalWithoutTicket = getDatabase(activity!!).getPassengers(sessionRow, InspectionType.WITHOUT_TICKET)
        // Irregularidades
        val totalIrregularties = getDatabase(activity!!).getIrregularities(sessionRow)
        // A
        val totalIrregularityA = getDatabase(activity!!).getIrregularities(sessionRow, IrregularitySetType.A)
        // B
        val totalIrregularityB = getDatabase(activity!!).getIrregularities(sessionRow, IrregularitySetType.B)
        // C
        val totalIrregularityC = getDatabase(activity!!).getIrregularities(sessionRow, IrregularitySetType.C)
        // D
        val totalIrregularityD = getDatabase(activity!!).getIrregularities(sessionRow, IrregularitySetType.D)
        // Importe total a pagar
        val totalPay = getDatabase(activity!!).getPenalties(sessionRow)
        // Importe pagado
        val pay = getDatabase(activity!!).getPenalties(sessionRow, true)
        // Importe a reclamar
        val pending = getDatabase(activity!!).getPenalties(sessionRow, false)

        // The click listener is set again on every `initUi` call, so each new one replaces the
        // previous one instead of adding to it.
        requireView().findViewById<ConstraintLayout>(R.id.footer).setOnClickListener {
            listener!!.showLocation(sessionRow)
        }

        // Fecha de creación de la sesión
        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        // The pattern is day/month/four-digit year plus 24-hour time, in the default locale and
        // time zone. A `null` closing time means the session is still open, and the `opening`
        // string fills the end of the range. Otherwise both ends are formatted timestamps.
        requireView().findViewById<TextView>(R.id.dateInspection).text =
                if (sessionRow.closed == null) {
                    // Both branches use the same `date_range` template and differ only in its
                    // second argument.
                    resources.getString(
                            R.string.date_range,
                            dateFormat.format(Date(sessionRow.opened)),
                            resources.getString(R.string.opening)
                    )
                } else resources.getString(
                        R.string.date_range,
                        dateFormat.format(Date(sessionRow.opened)),
                        dateFormat.format(Date(sessionRow.closed!!))
                )
        // Número de placas
        requireView().findViewById<TextView>(R.id.numberInspections).text = numberInspections.toString()
        // Número de inspeccionados
        requireView().findViewById<TextView>(R.id.numberPassengers).text = numberPassenger.toString()
        // Each counter is also marked selected; this changes the view's drawable state, which
        // selectors or marquee text set in the layout can respond to.
        requireView().findViewById<TextView>(R.id.numberPassengers).isSelected = true
        requireView().findViewById<TextView>(R.id.numberTtp).text = totalTtp.toString()
        requireView().findViewById<TextView>(R.id.numberTtp).isSelected = true
        requireView().findViewById<TextView>(R.id.numberTickets).text = totalTicket.toString()
        requireView().findViewById<TextView>(R.id.numberTickets).isSelected = true
        requireView().findViewById<TextView>(R.id.numberWithoutTickets).text = totalWithoutTicket.toString()
        requireView().findViewById<TextView>(R.id.numberWithoutTickets).isSelected = true
        // Número de irregularidades
        requireView().findViewById<TextView>(R.id.numberIrregularities).text = totalIrregularties.toString()
        requireView().findViewById<TextView>(R.id.numberIrregularities).isSelected = true


        // Tipo A
        requireView().findViewById<TextView>(R.id.numberTypeA).text = totalIrregularityA.toString()
        requireView().findViewById<TextView>(R.id.numberTypeA).isSelected = true
        // Tipo B
        requireView().findViewById<TextView>(R.id.numberTypeB).text = totalIrregularityB.toString()
        requireView().findViewById<TextView>(R.id.numberTypeB).isSelected = true
        // Tipo C
        requireView().findViewById<TextView>(R.id.numberTypeC).text = totalIrregularityC.toString()
        requireView().findViewById<TextView>(R.id.numberTypeC).isSelected = true
        // Tipo D
        requireView().findViewById<TextView>(R.id.numberTypeD).text = totalIrregularityD.toString()
        requireView().findViewById<TextView>(R.id.numberTypeD).isSelected = true
        // Precio total a pagar
        requireView().findViewById<TextView>(R.id.penalties).text = getString(R.string.penalty_euros, totalPay)
        // `penalty_euros` is a format string that receives the raw value from `getPenalties`; how
        // it looks depends on the placeholder in that resource.
        requireView().findViewById<TextView>(R.id.penalties).isSelected = true
        // Precio total ya pagado
        requireView().findViewById<TextView>(R.id.paidPenalites).text = getString(R.string.penalty_euros, pay)
        requireView().findViewById<TextView>(R.id.paidPenalites).isSelected = true
        // Precio total pendiente
        requireView().findViewById<TextView>(R.id.pendingPenalties).text = getString(R.string.penalty_euros, pending)
        requireView().findViewById<TextView>(R.id.pendingPenalties).isSelected = true

        // Sesión abierta o cerrada
        if (sessionRow.isOpen) {
            // `Resources.getColor(int, Theme)` exists only from API 23, so older devices take the
            // `ContextCompat` branch below. Nine views are recoloured here: all get `primary_text`
            // except the date, which gets `primary`. Counters not listed here keep the colour set
            // in the layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requireView().findViewById<TextView>(R.id.titleInspections).setTextColor(resources.getColor(R.color.primary_text, activity!!.theme))
                requireView().findViewById<TextView>(R.id.dateInspection).setTextColor(resources.getColor(R.color.primary, activity!!.theme))
                requireView().findViewById<TextView>(R.id.numberInspections).setTextColor(resources.getColor(R.color.primary_text, activity!!.theme))
                requireView().findViewById<TextView>(R.id.title_number_passengers).setTextColor(resources.getColor(R.color.primary_text, activity!!.theme))
                requireView().findViewById<TextView>(R.id.numberPassengers).setTextColor(resources.getColor(R.color.primary_text, activity!!.theme))
                requireView().findViewById<TextView>(R.id.title_irregularities).setTextColor(resources.getColor(R.color.primary_text, activity!!.theme))
                requireView().findViewById<TextView>(R.id.numberIrregularities).setTextColor(resources.getColor(R.color.primary_text, activity!!.theme))
                requireView().findViewById<TextView>(R.id.title_money).setTextColor(resources.getColor(R.color.primary_text, activity!!.theme))
                requireView().findViewById<TextView>(R.id.penalties).setTextColor(resources.getColor(R.color.primary_text, activity!!.theme))
            } else {
                @Suppress("DEPRECATION")
                requireView().findViewById<TextView>(R.id.titleInspections).setTextColor(ContextCompat.getColor(activity!!, R.color.primary_text))
                requireView().findViewById<TextView>(R.id.dateInspection).setTextColor(ContextCompat.getColor(activity!!, R.color.primary))
                requireView().findViewById<TextView>(R.id.numberInspections).setTextColor(ContextCompat.getColor(activity!!, R.color.primary_text))
                requireView().findViewById<TextView>(R.id.title_number_passengers).setTextColor(ContextCompat.getColor(activity!!, R.color.primary_text))
                requireView().findViewById<TextView>(R.id.numberPassengers).setTextColor(ContextCompat.getColor(activity!!, R.color.primary_text))
                requireView().findViewById<TextView>(R.id.title_irregularities).setTextColor(ContextCompat.getColor(activity!!, R.color.primary_text))
                requireView().findViewById<TextView>(R.id.numberIrregularities).setTextColor(ContextCompat.getColor(activity!!, R.color.primary_text))
                requireView().findViewById<TextView>(R.id.title_money).setTextColor(ContextCompat.getColor(activity!!, R.color.primary_text))
                requireView().findViewById<TextView>(R.id.penalties).setTextColor(ContextCompat.getColor(activity!!, R.color.primary_text))
            }
        } else {
            // A closed session greys out the same nine views, and here the date also gets
            // `secondary_text`.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requireView().findViewById<TextView>(R.id.titleInspections).setTextColor(resources.getColor(R.color.secondary_text, activity!!.theme))
                requireView().findViewById<TextView>(R.id.dateInspection).setTextColor(resources.getColor(R.color.secondary_text, activity!!.theme))
                requireView().findViewById<TextView>(R.id.numberInspections).setTextColor(resources.getColor(R.color.secondary_text, activity!!.theme))
                requireView().findViewById<TextView>(R.id.title_number_passengers).setTextColor(resources.getColor(R.color.secondary_text, activity!!.theme))
                requireView().findViewById<TextView>(R.id.numberPassengers).setTextColor(resources.getColor(R.color.secondary_text, activity!!.theme))
                requireView().findViewById<TextView>(R.id.title_irregularities).setTextColor(resources.getColor(R.color.secondary_text, activity!!.theme))
                requireView().findViewById<TextView>(R.id.numberIrregularities).setTextColor(resources.getColor(R.color.secondary_text, activity!!.theme))
                requireView().findViewById<TextView>(R.id.title_money).setTextColor(resources.getColor(R.color.secondary_text, activity!!.theme))
                requireView().findViewById<TextView>(R.id.penalties).setTextColor(resources.getColor(R.color.secondary_text, activity!!.theme))
            } else {
                @Suppress("DEPRECATION")
                requireView().findViewById<TextView>(R.id.titleInspections).setTextColor(ContextCompat.getColor(activity!!, R.color.secondary_text))
                requireView().findViewById<TextView>(R.id.dateInspection).setTextColor(ContextCompat.getColor(activity!!, R.color.secondary_text))
                requireView().findViewById<TextView>(R.id.numberInspections).setTextColor(ContextCompat.getColor(activity!!, R.color.secondary_text))
                requireView().findViewById<TextView>(R.id.title_number_passengers).setTextColor(ContextCompat.getColor(activity!!, R.color.secondary_text))
                requireView().findViewById<TextView>(R.id.numberPassengers).setTextColor(ContextCompat.getColor(activity!!, R.color.secondary_text))
                requireView().findViewById<TextView>(R.id.title_irregularities).setTextColor(ContextCompat.getColor(activity!!, R.color.secondary_text))
                requireView().findViewById<TextView>(R.id.numberIrregularities).setTextColor(ContextCompat.getColor(activity!!, R.color.secondary_text))
                requireView().findViewById<TextView>(R.id.title_money).setTextColor(ContextCompat.getColor(activity!!, R.color.secondary_text))
                requireView().findViewById<TextView>(R.id.penalties).setTextColor(ContextCompat.getColor(activity!!, R.color.secondary_text))
            }
        }
    }

    /**
     * On first display this repeats the whole `initUi` already run from `onViewCreated`, so every
     * query runs twice. After returning from another screen, it picks up counts that changed
     * meanwhile.
     */
    override fun onResume() {
        super.onResume()

        initUi()
    }

    /**
     * Fails fast with a `RuntimeException` when the host does not implement the listener, so a
     * later `listener!!` can rely on it from this point.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnSummarySessionFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnSummarySessionFragmentListener")
        }
    }

    /**
     * Drops the host reference so the fragment does not hold the activity after detaching.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }


    /**
     * Implemented by the hosting context; it receives the session shown here when the footer is
     * tapped.
     */
    interface OnSummarySessionFragmentListener {
        fun showLocation(sessionRow: SessionRow)
    }

    companion object {
        /**
         * Creates the fragment and stores the session as a Parcelable argument, which the
         * framework keeps and hands back to `onCreate` when it recreates the fragment.
         */
        @JvmStatic
        fun newInstance(session: SessionRow) =
                SummarySessionFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(ARG_PARAM_SESSION, session)
                    }
                }
    }
}
