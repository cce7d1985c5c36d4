/*
 * Builds a summary list of the current user's sessions, shows it in a RecyclerView and forwards
 * map requests to the host activity. onCreateView queries the database for each session's
 * inspections, passengers by inspection type, irregularities by set and penalties. It packs them
 * into SummaryItem objects and hands them to a SummaryAdapter, which reports clicks back to this
 * fragment. onAttach requires the host to implement the listener interface, and onMapClick passes
 * the chosen session to it until onDetach clears it.
 */
package com.zaltetro.crtm.inspeccion.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.zaltetro.crtm.inspeccion.CrtmApplication
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.adapters.SummaryAdapter
import com.zaltetro.crtm.inspeccion.adapters.SummaryItem
import com.zaltetro.crtm.inspeccion.db.getDatabase
import com.zaltetro.crtm.inspeccion.db.registers.SessionRow
import com.zaltetro.crtm.inspeccion.db.util.InspectionType
import com.zaltetro.crtm.inspeccion.db.util.IrregularitySetType

import org.jetbrains.anko.AnkoLogger

class SummaryInspectionsFragment : Fragment(),
    SummaryAdapter.OnSummaryAdapterClickListener,
    AnkoLogger {

    /**
     * Host activities must implement this, because onAttach rejects any other context.
     */
    interface OnSummaryInspectionsFragmentListener {
        fun showMap(session: SessionRow)
    }

    /**
     * Null before onAttach and after onDetach, so map clicks in those windows go nowhere.
     */
    private var listener: OnSummaryInspectionsFragmentListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_summary, container, false)

        // userRow is force-unwrapped, so this throws if the application holds no user row. Every
        // query in this loop reruns whenever the view is recreated, so the list reflects the
        // database at that moment.
        val sessions = requireActivity().getDatabase()
            .getSessions(CrtmApplication.instance.userRow!!)
        val items = ArrayList<SummaryItem>()
        for (session in sessions) {

            // The null argument is paired with the typed calls below, which each pass one
            // InspectionType or IrregularitySetType value.
            val inspections = requireActivity().getDatabase()
                .getInspections(session, null)

            val passengers = requireActivity().getDatabase()
                .getPassengers(session, null)
            val passengersTTP = requireActivity().getDatabase()
                .getPassengers(session, InspectionType.TTP)
            val passengersOrdinario = requireActivity().getDatabase()
                .getPassengers(session, InspectionType.NORMAL_TICKET)
            val passengersSinTicket = requireActivity().getDatabase()
                .getPassengers(session, InspectionType.WITHOUT_TICKET)

            val irregularities = requireActivity().getDatabase()
                .getIrregularities(session, null)
            val irregularitiesA = requireActivity().getDatabase()
                .getIrregularities(session, IrregularitySetType.A)
            val irregularitiesB = requireActivity().getDatabase()
                .getIrregularities(session, IrregularitySetType.B)
            val irregularitiesC = requireActivity().getDatabase()
                .getIrregularities(session, IrregularitySetType.C)
            val irregularitiesD = requireActivity().getDatabase()
                .getIrregularities(session, IrregularitySetType.D)
            val penalties = requireActivity().getDatabase()
                .getPenalties(session)
            // Items follow the order in which getSessions returned the sessions.
            items.add(
                SummaryItem(
                    session,
                    inspections,
                    passengers,
                    passengersTTP,
                    passengersOrdinario,
                    passengersSinTicket,
                    irregularities,
                    irregularitiesA,
                    irregularitiesB,
                    irregularitiesC,
                    irregularitiesD,
                    penalties
                )
            )
        }

        val recycler = view.findViewById<RecyclerView>(R.id.summary_list)
        val adapter = SummaryAdapter()
        // Registering this fragment routes the adapter's map clicks to onMapClick.
        adapter.setListener(this)
        adapter.setItems(items)
        recycler.adapter = adapter

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throwing here makes a missing interface fail at attach time rather than on the first
        // click.
        if (context is OnSummaryInspectionsFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnSummaryInspectionsFragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onMapClick(session: SessionRow) {
        // The ?. call drops clicks that arrive while no listener is attached.
        listener?.showMap(session)
    }

}
