/*
 * Records a manual inspection for a group of passengers in one tap. Three buttons each build a
 * fresh `InspectionRow`: it takes the current time and the tracked location, plus the licence,
 * line, stop, vehicle and open session from `CrtmApplication`. They differ only in inspection type
 * and irregularity, and each passes the row to the host through a different callback. A fourth
 * button only tells the host to open the TTP black list. The passenger count comes from the
 * arguments given to `newInstance` and is written as both passengers and offenders.
 */
package com.zaltetro.crtm.inspeccion.fragments

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.zaltetro.crtm.inspeccion.CrtmApplication
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.db.registers.InspectionRow
import com.zaltetro.crtm.inspeccion.db.util.InspectionType
import com.zaltetro.crtm.inspeccion.db.util.IrregularityType
import com.zaltetro.crtm.inspeccion.util.LocationTrack

import kotlin.jvm.JvmStatic

/**
 * Bundle key that `newInstance` writes and `onCreate` reads.
 */
private val ARG_PASSENGERS = "passengers"

class TicketManualFragment : Fragment() {

    /**
     * The hosting context must implement this; the first three callbacks receive the row built by
     * the tapped button, and `ttpBlackList` receives nothing.
     */
    interface OnTicketManualInteractionListener {
        fun inspectionOnTTP(inspectionRow: InspectionRow)
        fun inspectionOnOrdinaryTicket(inspectionRow: InspectionRow)
        fun inspectionOnIrregularityD(inspectionRow: InspectionRow)
        fun ttpBlackList()
    }

    /**
     * Stays 1 when the fragment has no arguments; with arguments, it takes whatever `onCreate`
     * reads.
     */
    private var passengers: Int = 1

    private var listener: OnTicketManualInteractionListener? = null

    /**
     * Replaced by each of the three recording taps; it holds the row built last.
     */
    private var manualInspectionRow: InspectionRow? = null

    /**
     * Label of the button tapped last: `"TTP"`, `"Ordinary"` or `"IrregularityD"`.
     */
    private var selected: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // `getInt` returns 0 when the key is missing, so a bundle without it sets the count to
            // 0 rather than 1.
            passengers = it.getInt(ARG_PASSENGERS)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ticket_manual, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.buttonTtp).setOnClickListener(
            object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // With no location available, the row gets 0.0 for both latitude and longitude
                    // instead of null.
                    val location: Location? = if (LocationTrack.canGetLocation) {
                        LocationTrack.location
                    } else {
                        null
                    }

                    // A manual TTP row with no irregularity, zero penalty, unpaid and unsent. The
                    // licence, line, stop and `sessionRow` must already be set in
                    // `CrtmApplication`, or the `!!` throws inside the click. A missing vehicle
                    // falls back to the `not_defined` text, as does the reason.
                    manualInspectionRow = InspectionRow(
                        created = System.currentTimeMillis(),
                        latitude = location?.latitude ?: 0.0,
                        longitude = location?.longitude ?: 0.0,
                        license = CrtmApplication.instance.license!!,
                        line = CrtmApplication.instance.line!!.nameLinea,
                        stop = CrtmApplication.instance.stop!!.nameParada,
                        rate = CrtmApplication.instance.stop!!.tarifa,
                        vehicle = CrtmApplication.instance.vehicle ?:resources.getString(R.string.not_defined),
                        passengers = passengers,
                        offenders = passengers,
                        type = InspectionType.TTP_MANUAL,
                        comment = "",
                        irregularity = IrregularityType.UNSET,
                        reason = resources.getString(R.string.not_defined),
                        penalty = 0.0,
                        paid = false,
                        vending = false,
                        operationCounter = null,
                        sent = false,
                        session = CrtmApplication.instance.sessionRow!!.id,
                        snapshot = null
                    )
                    // The row goes to the host as is; nothing in this fragment stores it.
                    listener!!.inspectionOnTTP(manualInspectionRow!!)
                    selected = "TTP"
                }

            }
        )

        requireView().findViewById<Button>(R.id.buttonTicketOrdinario).setOnClickListener(
            object : View.OnClickListener{
                override fun onClick(v: View?) {
                    val location: Location? = if (LocationTrack.canGetLocation) {
                        LocationTrack.location
                    } else {
                        null
                    }

                    // Same fields as the TTP button except the type, which is `NORMAL_TICKET`.
                    manualInspectionRow = InspectionRow(
                        created = System.currentTimeMillis(),
                        latitude = location?.latitude ?: 0.0,
                        longitude = location?.longitude ?: 0.0,
                        license = CrtmApplication.instance.license!!,
                        line = CrtmApplication.instance.line!!.nameLinea,
                        stop = CrtmApplication.instance.stop!!.nameParada,
                        rate = CrtmApplication.instance.stop!!.tarifa,
                        vehicle = CrtmApplication.instance.vehicle ?:resources.getString(R.string.not_defined),
                        passengers = passengers,
                        offenders = passengers,
                        type = InspectionType.NORMAL_TICKET,
                        comment = "",
                        irregularity = IrregularityType.UNSET,
                        reason = resources.getString(R.string.not_defined),
                        penalty = 0.0,
                        paid = false,
                        vending = false,
                        operationCounter = null,
                        sent = false,
                        session = CrtmApplication.instance.sessionRow!!.id,
                        snapshot = null
                    )
                    listener!!.inspectionOnOrdinaryTicket(manualInspectionRow!!)
                    selected = "Ordinary"
                }

            }
        )

        requireView().findViewById<Button>(R.id.buttonCir).setOnClickListener(
            object : View.OnClickListener{
                override fun onClick(v: View?) {
                    val location: Location? = if (LocationTrack.canGetLocation) {
                        LocationTrack.location
                    } else {
                        null
                    }

                    // The only row built with a real irregularity: a passenger without a ticket is
                    // recorded as type D, still with a zero penalty.
                    manualInspectionRow = InspectionRow(
                        created = System.currentTimeMillis(),
                        latitude = location?.latitude ?: 0.0,
                        longitude = location?.longitude ?: 0.0,
                        license = CrtmApplication.instance.license!!,
                        line = CrtmApplication.instance.line!!.nameLinea,
                        stop = CrtmApplication.instance.stop!!.nameParada,
                        rate = CrtmApplication.instance.stop!!.tarifa,
                        vehicle = CrtmApplication.instance.vehicle ?:resources.getString(R.string.not_defined),
                        passengers = passengers,
                        offenders = passengers,
                        type = InspectionType.WITHOUT_TICKET,
                        comment = "",
                        irregularity = IrregularityType.D,
                        reason = resources.getString(R.string.not_defined),
                        penalty = 0.0,
                        paid = false,
                        vending = false,
                        operationCounter = null,
                        sent = false,
                        session = CrtmApplication.instance.sessionRow!!.id,
                        snapshot = null
                    )
                    listener!!.inspectionOnIrregularityD(manualInspectionRow!!)
                    selected = "IrregularityD"
                }

            }
        )

        // Builds no row and leaves `manualInspectionRow` and `selected` as they were.
        requireView().findViewById<Button>(R.id.buttonBlackList).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                listener!!.ttpBlackList()
            }

        })
    }
    /**
     * Throws `RuntimeException` when the host does not implement the listener, so the clicks can
     * dereference it with `!!`.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnTicketManualInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnTicketManualInteractionListener")
        }
    }

    /**
     * Clears the host reference; clicks are expected only while attached.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {
        /**
         * Stores the passenger count in the arguments so it survives the fragment being recreated.
         */
        @JvmStatic
        fun newInstance(passengers: Int) =
            TicketManualFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PASSENGERS, passengers)
                }
            }
    }
}
