/*
 * Runs the card inspection screen. It shows and edits the vehicle, the passenger count and the
 * rate, and it shows the license, line and stop held in the application singleton. startInspection
 * checks each required value, then asks the card SDK to read the card's balance through
 * StartInspectionConsultaSaldoCallback. That callback stores the card in ttpBitSdk and starts the
 * SDK inspection. StartInspectionInspeccionCallback then calls createInspection and passes the row
 * to the host through OnInspectionTtpInteractionListener. Every step reports progress through the
 * single dialog kept by showBackgroundTaskDialog, and the host activity must implement the
 * listener.
 */
package com.zaltetro.crtm.inspeccion.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zaltetro.bitsdk.ZaltetroBITSDK
import com.zaltetro.bitsdk.dao.Tarjeta
import com.zaltetro.crtm.inspeccion.CrtmApplication
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.db.getDatabase
import com.zaltetro.crtm.inspeccion.db.registers.InspectionRow
import com.zaltetro.crtm.inspeccion.db.registers.ProfileRow
import com.zaltetro.crtm.inspeccion.db.registers.TitleRow
import com.zaltetro.crtm.inspeccion.db.util.InspectionType
import com.zaltetro.crtm.inspeccion.db.util.IrregularityType
import com.zaltetro.crtm.inspeccion.util.LocationTrack
import com.zaltetro.crtm.inspeccion.util.TdPayPoint
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import org.jetbrains.anko.info

/**
 * These are the keys that StartInspectionInspeccionCallback reads from the map returned by the SDK
 * inspection: status, infraction code, number of offenders, penalty, operation counter and
 * infraction description.
 */
internal const val ARG_STATUS_PARAM = "STATUS"
internal const val ARG_INFRACTION_PARAM = "infraccion"
internal const val ARG_NUM_OFFENDERS_PARAM = "numInfractores"
internal const val ARG_PENALTY_PARAM = "sancion"
internal const val ARG_COUNTER_PARAM = "operationCounter"
internal const val ARG_DESCRIPTION_INFRACTION_PARAM = "descInfraccion"

class InspectionTtpFragment : androidx.fragment.app.Fragment(), AnkoLogger{

    /**
     * Set in onAttach and cleared in onDetach. The click handlers dereference it with !!, so they
     * rely on the fragment being attached.
     */
    internal var listener: OnInspectionTtpInteractionListener? = null

    /**
     * Progress dialog built once by showBackgroundTaskDialog and reused for every later status
     * message of an inspection run.
     */
    internal var dialog : AlertDialog? = null

    /**
     * Reset to 1 in onStart and changed only through the passenger dialog. It is sent as the
     * traveller count in the inspection request and stored in the resulting row.
     */
    var mNumberPassengers : Int = 1

    /**
     * Mirrors the vehicle label text. When no vehicle is set, it holds the "not defined"
     * placeholder string, and that string is what createInspection stores.
     */
    internal lateinit var mVehicle : String

    /**
     * Set by StartInspectionInspeccionCallback after a successful inspection, then passed to the
     * host's resultInspection.
     */
    var inspectionRow : InspectionRow? = null

    /**
     * Assigned by StartInspectionConsultaSaldoCallback once the card is read. createInspection
     * reads it, so calling createInspection before a successful read throws the lateinit
     * exception.
     */
    internal lateinit var ttpBitSdk : Tarjeta

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_inspection_ttp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The license, line and stop cards defer to the host, which owns their selection screens.
        // Rate, vehicle and passengers are edited here with local dialogs.
        requireNotNull(requireView().findViewById<CardView>(R.id.layoutLicense)).setOnClickListener { listener!!.updateLicense() }
        requireNotNull(requireView().findViewById<CardView>(R.id.layoutLine)).setOnClickListener { listener!!.updateLine() }
        requireNotNull(requireView().findViewById<CardView>(R.id.layoutStop)).setOnClickListener { listener!!.updateStop() }
        requireNotNull(requireView().findViewById<CardView>(R.id.layoutRate)).setOnClickListener { requestRateDialog() }
        // With no vehicle in the singleton, the label shows the placeholder in color_c. Otherwise
        // it shows the vehicle number in primary_dark. In both cases mVehicle is copied from the
        // label afterwards.
        if(CrtmApplication.instance.vehicle == null) {
            requireNotNull(requireView().findViewById<TextView>(R.id.vehicle)).text =
                resources.getString(R.string.number_vehicle_not_defined)
            // Resources.getColor with a theme needs API 23 (M). Older devices take the
            // ContextCompat path, which resolves the same color resource.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requireNotNull(requireView().findViewById<TextView>(R.id.vehicle)).setTextColor(
                    resources.getColor(R.color.color_c,
                        requireActivity().theme))
            }else{
                requireNotNull(requireView().findViewById<TextView>(R.id.vehicle)).setTextColor(
                    ContextCompat.getColor(requireActivity(), R.color.color_c))
            }
            mVehicle = requireNotNull(requireView().findViewById<TextView>(R.id.vehicle)).text.toString()
        }
        else {
            requireNotNull(requireView().findViewById<TextView>(R.id.vehicle)).text =
                CrtmApplication.instance.vehicle
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requireNotNull(requireView().findViewById<TextView>(R.id.vehicle)).setTextColor(
                    resources.getColor(R.color.primary_dark,
                        requireActivity().theme))
            }else{
                requireNotNull(requireView().findViewById<TextView>(R.id.vehicle)).setTextColor(
                    ContextCompat.getColor(requireActivity(), R.color.primary_dark))
            }
            mVehicle = requireNotNull(requireView().findViewById<TextView>(R.id.vehicle)).text.toString()
        }
        requireNotNull(requireView().findViewById<CardView>(R.id.layoutVehicle)).setOnClickListener { requestVehicleDialog() }
        requireNotNull(requireView().findViewById<CardView>(R.id.layoutPassengers)).setOnClickListener { requestSetPassengerDialog() }
        requireNotNull(requireView().findViewById<TextView>(R.id.passengerTitle)).text = resources.getString(R.string.title_num_passengers_arg, mNumberPassengers)

        requireNotNull(requireView().findViewById<FloatingActionButton>(R.id.manualActionButton)).setOnClickListener{
            listener!!.startManualInspection()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so values the host changed while this fragment was stopped
        // (license, line, stop, rate) are shown again. A missing line or stop shows the "not
        // defined" text.
        requireNotNull(requireView().findViewById<TextView>(R.id.license)).text = CrtmApplication.instance.license
        requireNotNull(requireView().findViewById<TextView>(R.id.line)).text = CrtmApplication.instance.line?.let { getString(R.string.pair, it.idLinea, it.nameLinea) } ?: getString(R.string.not_defined)
        requireNotNull(requireView().findViewById<TextView>(R.id.stop)).text = CrtmApplication.instance.stop?.let{getString(R.string.pair, it.idParadaBit, it.nameParada)} ?: getString(R.string.not_defined)
        // The rate comes from the selected stop's tarifa, which requestRateDialog may have
        // overwritten.
        requireNotNull(requireView().findViewById<TextView>(R.id.rate)).text = CrtmApplication.instance.stop?.tarifa ?: getString(R.string.not_defined)

        // The passenger count returns to 1 on each start, so a count typed in an earlier visit is
        // not carried over.
        mNumberPassengers = 1
        requireNotNull(requireView().findViewById<TextView>(R.id.passengerTitle)).text = resources.getString(R.string.title_num_passengers_arg, mNumberPassengers)

    }





    /**
     * The number field accepts only digits, but the value can still fail to parse. Empty input, or
     * input above Int range such as "99999999999", throws NumberFormatException, which is
     * swallowed, so mNumberPassengers and its title stay unchanged.
     */
    private fun requestSetPassengerDialog() {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setTitle(resources.getString(R.string.title_num_passengers))
        alertDialogBuilder.setMessage(resources.getString(R.string.dialog_number_passengers_message))
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher)
        val dialogView = layoutInflater.inflate(R.layout.dialog_loading_one_field, null)
        dialogView.findViewById<EditText>(R.id.newValue).setHint(R.string.another_number_passengers)
        dialogView.findViewById<EditText>(R.id.newValue).inputType = InputType.TYPE_CLASS_NUMBER
        alertDialogBuilder.setView(dialogView)

        alertDialogBuilder.setPositiveButton(R.string.accept, DialogInterface.OnClickListener { _, _ ->
            try {
                mNumberPassengers = dialogView.findViewById<EditText>(R.id.newValue).text.toString().toInt()
                requireNotNull(requireView().findViewById<TextView>(R.id.passengerTitle)).text = resources.getString(R.string.title_num_passengers_arg, mNumberPassengers)
            } catch (ex: NumberFormatException) {
            }
        })

        alertDialogBuilder.setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialogInterface, _ ->
            info("Canceling")
            dialogInterface.dismiss()
        })
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    /**
     * Empty input clears the vehicle in the singleton and restores the placeholder label and
     * color. Any other input is stored both in the singleton and in mVehicle and shown in
     * primary_dark.
     */
    private fun requestVehicleDialog() {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setTitle(resources.getString(R.string.title_vehicle))
        alertDialogBuilder.setMessage(resources.getString(R.string.dialog_vehicle_message))
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher)
        val dialogView = layoutInflater.inflate(R.layout.dialog_loading_one_field, null)
        dialogView.findViewById<EditText>(R.id.newValue).inputType = InputType.TYPE_CLASS_NUMBER
        dialogView.findViewById<EditText>(R.id.newValue).setHint(R.string.enter_number_vehicle)
        alertDialogBuilder.setView(dialogView)

        alertDialogBuilder.setPositiveButton(R.string.accept, DialogInterface.OnClickListener { _, _ ->

            if (dialogView.findViewById<EditText>(R.id.newValue).text.toString().isEmpty()){
                CrtmApplication.instance.vehicle = null
                requireNotNull(requireView().findViewById<TextView>(R.id.vehicle)).text =
                    resources.getString(R.string.number_vehicle_not_defined)
                mVehicle = resources.getString(R.string.number_vehicle_not_defined)
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requireNotNull(requireView().findViewById<TextView>(R.id.vehicle)).setTextColor(
                        resources.getColor(R.color.color_c,
                            requireActivity().theme))
                }
                else {
                    requireNotNull(requireView().findViewById<TextView>(R.id.vehicle)).setTextColor(
                        ContextCompat.getColor(requireActivity(), R.color.color_c))
                }
            }
            else {
                CrtmApplication.instance.vehicle = dialogView.findViewById<EditText>(R.id.newValue).text.toString()
                mVehicle = dialogView.findViewById<EditText>(R.id.newValue).text.toString()
                requireNotNull(requireView().findViewById<TextView>(R.id.vehicle)).text = CrtmApplication.instance.vehicle
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requireNotNull(requireView().findViewById<TextView>(R.id.vehicle)).setTextColor(
                        resources.getColor(R.color.primary_dark,
                            requireActivity().theme))
                }
                else {
                    requireNotNull(requireView().findViewById<TextView>(R.id.vehicle)).setTextColor(
                        ContextCompat.getColor(requireActivity(), R.color.primary_dark))
                }
            }
        })

        alertDialogBuilder.setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialogInterface, _ ->
            info("Canceling")
            dialogInterface.dismiss()
        })
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    /**
     * When no stop is selected, accepting does nothing. Otherwise the typed text, even an empty
     * one, replaces the stop's tarifa, the stop is assigned back to the singleton, and the rate
     * label is updated.
     */
    private fun requestRateDialog() {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setTitle(resources.getString(R.string.title_rate))
        alertDialogBuilder.setMessage(resources.getString(R.string.dialog_rate_message))
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher)
        val dialogView = layoutInflater.inflate(R.layout.dialog_loading_one_field, null)
        dialogView.findViewById<EditText>(R.id.newValue).setHint(R.string.another_rate)
        alertDialogBuilder.setView(dialogView)

        alertDialogBuilder.setPositiveButton(R.string.accept, DialogInterface.OnClickListener { _, _ ->
            val modifiedPoint = CrtmApplication.instance.stop ?: return@OnClickListener
            modifiedPoint.tarifa = dialogView.findViewById<EditText>(R.id.newValue).text.toString()
            CrtmApplication.instance.stop = modifiedPoint
            requireNotNull(requireView().findViewById<TextView>(R.id.rate)).text = dialogView.findViewById<EditText>(R.id.newValue).text.toString()
        })

        alertDialogBuilder.setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialogInterface, _ ->
            info("Canceling")
            dialogInterface.dismiss()
        })
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    /**
     * The first call builds and shows the dialog, and later calls reuse it, showing it again if it
     * was dismissed. Without finished, the spinner is shown. With finished and result true, a
     * check icon appears and the dialog closes itself after one second (TimeUnit gives 1000 ms).
     * With finished and result false, an alert icon appears and the accept button is made visible
     * so the user closes it.
     */
    fun showBackgroundTaskDialog(info: String, finished: Boolean = false, result: Boolean = true) {

        if (dialog == null) {
            val alertDialogBuilder = AlertDialog.Builder(activity)
            alertDialogBuilder.setView(layoutInflater.inflate(R.layout.dialog_background_task, null))
            alertDialogBuilder.setTitle(resources.getString(R.string.title_inspection))
            alertDialogBuilder.setIcon(R.mipmap.ic_launcher)
            alertDialogBuilder.setPositiveButton(R.string.accept, DismissDialogListener)
            dialog = alertDialogBuilder.create()
            // show() has to come before getButton, because AlertDialog creates its buttons only
            // when the dialog is first shown and getButton returns null before that.
            dialog!!.show()
            dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).visibility = View.INVISIBLE
            dialog!!.findViewById<ProgressBar>(R.id.progressBarBackgroundTask).visibility = View.VISIBLE
            dialog!!.findViewById<ImageView>(R.id.imageBackgroundTask).visibility = View.INVISIBLE
        } else if (!dialog!!.isShowing) {
            dialog!!.show()
        }
        dialog!!.findViewById<TextView>(R.id.infoBackgroundTask).text = info
        if (finished) {
            dialog!!.findViewById<ProgressBar>(R.id.progressBarBackgroundTask).visibility = View.INVISIBLE
            dialog!!.findViewById<ImageView>(R.id.imageBackgroundTask).visibility = View.VISIBLE
            if (result) {
                dialog!!.findViewById<ImageView>(R.id.imageBackgroundTask).
                    setImageResource(R.drawable.check_outline)
                android.os.Handler().postDelayed({ dialog?.dismiss() }, TimeUnit.SECONDS.toMillis(1))
            } else {
                dialog!!.findViewById<ImageView>(R.id.imageBackgroundTask).
                    setImageResource(R.drawable.alert)
                dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).visibility = View.VISIBLE
            }
        } else {
            dialog!!.findViewById<ProgressBar>(R.id.progressBarBackgroundTask).visibility = View.VISIBLE
            dialog!!.findViewById<ImageView>(R.id.imageBackgroundTask).visibility = View.INVISIBLE
        }
    }

    /**
     * The host context must implement OnInspectionTtpInteractionListener. Any other context makes
     * attachment fail with a RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnInspectionTtpInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnInspectionTtpInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Implemented by the host activity: the update methods open the license, line and stop
     * selection, and resultInspection receives the finished inspection row.
     */
    interface OnInspectionTtpInteractionListener {
        fun startManualInspection()
        fun updateLicense()
        fun updateLine()
        fun updateStop()
        fun resultInspection(inspectionRow: InspectionRow)
    }

    /**
     * Requires a JWT in the singleton, since the !! throws otherwise; only its length is logged.
     * The first missing item (vehicle, then a zero passenger count, then license, then stop) opens
     * its dialog or host screen and the inspection does not start. Only when all of these pass
     * does the card read begin.
     */
    fun startInspection(intent: Intent){
        val jwt = CrtmApplication.instance.jwt!!
        info("JWT  available (${jwt.length} characters)")
        if (CrtmApplication.instance.vehicle == null) {
            requestVehicleDialog()
        }else if(mNumberPassengers == 0) {
            requestSetPassengerDialog()
        } else if (CrtmApplication.instance.license == null) {
            listener?.updateLicense()
        } else if (CrtmApplication.instance.stop == null) {
            listener?.updateStop()
        } else{
            showBackgroundTaskDialog(resources.getString(R.string.inspection_is_starting))
            // The pay point is built from the vehicle, the stop's idParada, the line id and the
            // first two characters of the user name. A null result ends the run with a failure
            // dialog.
            val tdPayPoint = TdPayPoint.getTdPayPointBus(CrtmApplication.instance.vehicle!!,
                CrtmApplication.instance.stop!!.idParada, CrtmApplication.instance.line!!.idLinea!!,
                CrtmApplication.instance.userRow?.userName?.substring(0,2)!!)
            if(tdPayPoint != null) {
                info("El tdPayPoint es $tdPayPoint")
                showBackgroundTaskDialog(resources.getString(R.string.starting_reading_ttp))
                // Starts the asynchronous card balance read. The chain continues in
                // StartInspectionConsultaSaldoCallback, which holds this fragment and the same
                // intent.
                ZaltetroBITSDK.getInstance().
                    initLecturaConsultaSaldo(intent, tdPayPoint, CrtmApplication.instance.jwt!!,
                        StartInspectionConsultaSaldoCallback(this,
                            intent))
            }
            else showBackgroundTaskDialog("El punto de inspección no se ha definido correctamente",
                true, false)
        }
    }

    /**
     * Stores the read card, its titles and its profiles, then builds an unsaved InspectionRow.
     * License, line, stop and session must be set, because they are dereferenced with !!.
     */
    fun createInspection(infraction: String?, reason: String?, offenders: Int = 0, penalty: Double = 0.0,
        counter: String?): InspectionRow{
        val database = getDatabase(requireActivity())
        // The card row is looked up first and inserted only if absent. If it exists, only its lock
        // flag is synced with the card's isBloqueada and saved.
        var tmpRow = database.select(ttpBitSdk)
        if (tmpRow == null) {
            tmpRow = getDatabase(requireActivity()).insert(ttpBitSdk)
        } else {
            if (tmpRow.lock != ttpBitSdk.isBloqueada) {
                tmpRow.lock = ttpBitSdk.isBloqueada
                getDatabase(requireActivity()).update(tmpRow)
            }
        }
        // The id of ttpRow links every title row, every profile row and the returned inspection
        // row to this card.
        val ttpRow = getDatabase(requireActivity()).insert(tmpRow)
        for(title in ttpBitSdk.titulos) {
            val tmpTitleRow = TitleRow(
                title.idTitulo, title.nombreTitulo, title.perfilTitulo,
                title.fechaInicioCarga?.time, title.fechaFinCarga?.time, title.fechaInicioRecarga?.time,
                title.fechaFinRecarga?.time, title.viajesDisponibles ?: 0, title.isBloqueado,
                title.fedtIndex.toInt(), ttpRow.id, paypoint = title.lastValPoint,
                validation = title.fechaUltimaValidacion?.time, operators =
                title.operadores?.toString()?.drop(1)?.dropLast(1),
                validationPassengers = if (title.lastValPoint == null) null
                else title.numViajeros,
                enableLockUnlock = title.isAllowBloqueoDesb)
            debug("The last payPoint ${title.lastValPoint}")
            debug("The last date ${title.fechaUltimaValidacion}")
            debug("The operators are ${title.operadores}")
            debug("Result of the insert in database ${
                getDatabase(requireActivity()).insert(tmpTitleRow).id
            }")
            debug(
                if(title.numWarnings > 0) "There are warnings for the title ${title.nombreTitulo} ${title.warningMessages}"
                else "There aren't warning for the title $title"
            )
        }

        for(profile in ttpBitSdk.perfiles){
            val tmpProfileRow = ProfileRow(profile.nombre, profile.fechaValidezInicio.time,
                profile.fechaValidezFinal.time, ttpRow.id)
            getDatabase(requireActivity()).insert(tmpProfileRow)
        }

        // Without a location, latitude and longitude are stored as 0.0.
        val currentLocation : Location? = if(LocationTrack.canGetLocation) {
            LocationTrack.location
        }else{
            null
        }

        // The per-offender penalty is the total divided by the offenders, for example 90.0 with 3
        // offenders gives 30.0. When both are zero, the value is 0.0.
        return InspectionRow(System.currentTimeMillis(),
            currentLocation?.latitude ?: 0.0,
            currentLocation?.longitude ?: 0.0, CrtmApplication.instance.license!!,
            CrtmApplication.instance.line!!.nameLinea ,
            CrtmApplication.instance.stop!!.nameParada,
            CrtmApplication.instance.stop!!.tarifa, mVehicle,
            mNumberPassengers, offenders,
            InspectionType.TTP, "", getIrregularity(infraction),
            reason?: resources.getString(R.string.inspection_ok),
            if (penalty==0.0 && offenders==0) 0.0 else (penalty/offenders),
            false, false, counter, false, CrtmApplication.instance.sessionRow!!.id, ttpRow.id)
    }

    /**
     * A null code means the inspection was clean. Otherwise the codes are tested in the order
     * listed and the first one contained in the string wins, so "A1 B2" maps to A1. A string with
     * none of the listed codes maps to C7.
     */
    private fun getIrregularity(irregularity: String?): IrregularityType{
        return if (irregularity == null) IrregularityType.OK
        else when {
            irregularity.contains("A1") -> IrregularityType.A1
            irregularity.contains("A2") -> IrregularityType.A2
            irregularity.contains("A3") -> IrregularityType.A3
            irregularity.contains("B1") -> IrregularityType.B1
            irregularity.contains("B2") -> IrregularityType.B2
            irregularity.contains("B3") -> IrregularityType.B3
            irregularity.contains("B4") -> IrregularityType.B4
            irregularity.contains("C1") -> IrregularityType.C1
            irregularity.contains("C2") -> IrregularityType.C2
            irregularity.contains("C3") -> IrregularityType.C3
            irregularity.contains("C4") -> IrregularityType.C4
            irregularity.contains("C5") -> IrregularityType.C5
            irregularity.contains("C6") -> IrregularityType.C6
            else -> IrregularityType.C7
        }
    }
}
