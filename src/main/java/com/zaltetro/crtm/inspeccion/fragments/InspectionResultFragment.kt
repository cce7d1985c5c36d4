/*
 * Shows the result of one inspection passed in as a parcelable argument: it loads the linked
 * snapshot, card, profiles and titles from the local database, renders them, draws the
 * irregularity badges and, for a non-OK result, posts a summary notification. Button taps are
 * forwarded to the host activity through OnInspectionResultFragmentListener, which onAttach
 * requires. Title lock toggles from TitleAdapter collect in lockTitles and unlockTitles. Each
 * startLockingTitle call sends one pending change to the SDK, and finalizeBloqueo saves the
 * outcome, drops the handled entry and tells the inspector whether another card tap is needed. The
 * shared `title` pair records what the running request targets, so it is set before initBloqueo
 * and read in its callback.
 */
package com.zaltetro.crtm.inspeccion.fragments

import android.app.AlertDialog
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zaltetro.bitsdk.BITInfoOperation
import com.zaltetro.bitsdk.ZaltetroBITSDK
import com.zaltetro.bitsdk.task.async.callback.BloqueoCallback
import com.zaltetro.crtm.inspeccion.CrtmApplication
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.activities.SplashActivity
import com.zaltetro.crtm.inspeccion.adapters.ProfileAdapter
import com.zaltetro.crtm.inspeccion.adapters.TitleAdapter
import com.zaltetro.crtm.inspeccion.db.MyDatabaseOpenHelper
import com.zaltetro.crtm.inspeccion.db.registers.InspectionRow
import com.zaltetro.crtm.inspeccion.db.registers.ProfileRow
import com.zaltetro.crtm.inspeccion.db.registers.SnapshotRow
import com.zaltetro.crtm.inspeccion.db.registers.TitleRow
import com.zaltetro.crtm.inspeccion.db.registers.TtpRow
import com.zaltetro.crtm.inspeccion.db.util.IrregularitySetType
import com.zaltetro.crtm.inspeccion.db.util.IrregularityType
import com.zaltetro.crtm.inspeccion.services.CrtmApiServiceResponseCode
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlin.jvm.JvmStatic
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import org.jetbrains.anko.find
import org.jetbrains.anko.info

/**
 * Target identifier sent to the SDK when the card application as a whole is locked or unlocked;
 * title operations send the title's fedIndex instead.
 */
private const val APP_IDENTIFIER = "4"
/**
 * Action strings passed to initBloqueo and kept as the second element of `title`, so
 * finalizeBloqueo and the dialog heading can tell which direction the request went.
 */
private const val ACTION_LOCK = "LOCK"
private const val ACTION_UNLOCK = "UNLOCK"

/**
 * Registers itself both as the TitleAdapter listener and as the SDK's BloqueoCallback, so title
 * toggles and lock results both come back into this instance.
 */
class InspectionResultFragment : Fragment(), AnkoLogger, TitleAdapter.OnTitleItemViewAdapterListener, BloqueoCallback {

    /**
     * Must be implemented by the host activity; every button handler below calls it through !!, so
     * those handlers expect the fragment to be attached.
     */
    interface OnInspectionResultFragmentListener {
        fun acceptInspection()
        fun confirmInspectionWithoutIrregularity()
        /**
         * Invoked from the Accept button of showBackgroundTaskDialog, which is only shown after a
         * successful confirmation.
         */
        fun checkedInspectionWithoutIrregularity()
        fun updateIrregularity()
    }

    /**
     * Assigned in onCreate from the arguments; onViewCreated reads it unconditionally, so the
     * fragment has to be created through newInstance.
     */
    private lateinit var inspection: InspectionRow
    /**
     * Badge views cached in onViewCreated; setIrregularity dereferences them with !!, so it can
     * only run once the view exists.
     */
    private var irregularityNumber2: LinearLayout? = null
    private var irregularityType1B: ImageView? = null
    private var irregularityType1F: ImageView? = null
    private var irregularitySubType1B: ImageView? = null
    private var irregularitySubType1F: ImageView? = null
    private var listener: OnInspectionResultFragmentListener? =null

    /**
     * Card found through the inspection's snapshot; it stays null when the snapshot id, snapshot
     * row or card row is missing, and startLockingTitle then shows the no-card dialog.
     */
    private var ttpRowInfo:TtpRow? = null

    /**
     * The one dialog on screen; both dialog helpers dismiss it before building a new one, so
     * progress and result dialogs replace each other instead of stacking.
     */
    private var dialog: AlertDialog? = null

    /**
     * Target of the running lock request: first is a TtpRow for the application lock or a TitleRow
     * for a single title, second is ACTION_LOCK or ACTION_UNLOCK.
     */
    private lateinit var title:Pair<Any,String>

    /**
     * lockTitles holds currently unlocked titles the inspector wants locked; unlockTitles holds
     * locked titles to unlock. blockTitle adds to or removes from them so that a toggle followed
     * by its reversal cancels out, and finalizeBloqueo removes each entry once the card confirms
     * it.
     */
    private var lockTitles: ArrayList<TitleRow> = arrayListOf()
    private val unlockTitles: ArrayList<TitleRow> = arrayListOf()
    /**
     * Assigned only when the snapshot and card rows are both found; otherwise it is never set.
     */
    private lateinit var titles: ArrayList<TitleRow>

    companion object {
        @JvmStatic
        fun newInstance(inspectionRow: InspectionRow) =
                InspectionResultFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(ARG_PARAM_INSPECTION, inspectionRow)
                    }
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The !! makes a missing parcelable fail at creation rather than later, when the view
            // is built.
            inspection = it.getParcelable<InspectionRow>(ARG_PARAM_INSPECTION)!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_inspection_result, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Only the first badge pair is filled by setIrregularity; irregularityNumber2 is looked up
        // only to be hidden.
        irregularityNumber2 = view.findViewById(R.id.irregularity2)
        irregularityType1B = view.findViewById(R.id.imageViewIrregularityType1B)
        irregularityType1F = view.findViewById(R.id.imageViewIrregularityType1F)
        irregularitySubType1B = view.findViewById(R.id.imageViewIrregularitySubType1B)
        irregularitySubType1F = view.findViewById(R.id.imageViewIrregularitySubType1F)


        // Card data loads only while attached to an activity; each nested let stops without a
        // message when the snapshot id, snapshot row or card row is null, so those fields keep
        // their layout defaults.
        activity?.let {

            val dbHelper: MyDatabaseOpenHelper = MyDatabaseOpenHelper.getInstance(it)
            inspection.snapshot?.let {
                val snapshotRowInfo:SnapshotRow? = dbHelper.getSnapshot(it)
                snapshotRowInfo?.let {
                    val ttp:TtpRow? = dbHelper.getTtp(snapshotRowInfo.ttp)
                    ttp?.let {
                        this.ttpRowInfo = ttp
                        requireView().find<TextView>(R.id.serialNumberTtp).text = ttp.cardNumber
                        // Selecting the TextView lets it scroll long text when the layout uses
                        // marquee ellipsizing; the same is done for the other card fields.
                        requireView().find<TextView>(R.id.serialNumberTtp).isSelected = true

                        // Start and end dates are formatted as two-digit day, two-digit month and
                        // four-digit year, using the device locale.
                        requireView().find<TextView>(R.id.validityDateTtp).text = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(ttp.start)
                        requireView().find<TextView>(R.id.validityDateTtp).isSelected = true

                        requireView().find<TextView>(R.id.expiryDateTtp).text = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(ttp.end)
                        requireView().find<TextView>(R.id.expiryDateTtp).isSelected = true

                        // The checkbox starts at the stored application-lock state;
                        // startLockingTitle later compares it with ttp.lock to decide whether the
                        // application lock has to change.
                        requireView().find<CheckBox>(R.id.checkBoxAppLock).isChecked = ttp.lock

                        val profiles:List<ProfileRow> = dbHelper.getProfiles(snapshotRowInfo.id)
                        // With no profiles, both the label and the list are hidden, so no empty
                        // list is shown.
                        if (profiles.isNotEmpty()){
                            val profileListAdapter:ProfileAdapter? = ProfileAdapter(profiles)
                            requireView().find<RecyclerView>(R.id.profileList).adapter = profileListAdapter
                        }else{
                            requireView().find<TextView>(R.id.profilesLabel).visibility = View.GONE
                            requireView().find<RecyclerView>(R.id.profileList).visibility = View.GONE
                        }

                        // Kept in a field; the adapter reports each lock toggle back to blockTitle
                        // through the listener set below.
                        titles = dbHelper.getTitles(snapshotRowInfo.id)
                        if (titles.isNotEmpty()){
                            val titleListAdapter:TitleAdapter? = TitleAdapter(titles)
                            titleListAdapter?.listener = this
                            requireView().find<RecyclerView>(R.id.titleList).adapter = titleListAdapter
                        }else{
                            requireView().find<TextView>(R.id.titlesLabel).visibility = View.GONE
                            requireView().find<RecyclerView>(R.id.titleList).visibility = View.GONE
                        }

                        // The collective is optional; when it is null, its label and value are
                        // removed from the layout.
                        if (ttp.collective != null){
                            println("Colectivo de la tarjeta ${ttp.collective}")
                            requireView().find<TextView>(R.id.collective).text = ttp.collective
                            requireView().find<TextView>(R.id.collectiveLabel).visibility = View.VISIBLE
                            requireView().find<TextView>(R.id.collective).visibility = View.VISIBLE
                            requireView().find<TextView>(R.id.collective).isSelected = true
                        }else {
                            requireView().find<TextView>(R.id.collectiveLabel).visibility = View.GONE
                            requireView().find<TextView>(R.id.collective).visibility = View.GONE
                        }
                    }
                }
            }
        }


        // An OK result hides the badges with INVISIBLE, which keeps their space, and offers only
        // the confirm button; any other result draws the badges and offers only the accept button.
        if (inspection.irregularity == IrregularityType.OK) {
            requireView().find<TextView>(R.id.irregularityTitle).text = resources.getString(R.string.irregularity_OK)
            requireView().find<ImageView>(R.id.imageViewIrregularityType1B).visibility = View.INVISIBLE
            requireView().find<ImageView>(R.id.imageViewIrregularityType1F).visibility = View.INVISIBLE
            requireView().find<ImageView>(R.id.imageViewIrregularitySubType1B).visibility = View.INVISIBLE
            requireView().find<ImageView>(R.id.imageViewIrregularitySubType1F).visibility = View.INVISIBLE
            requireView().find<FloatingActionButton>(R.id.acceptInspectionButton).hide()
            requireView().find<TextView>(R.id.acceptInspectionLabel).visibility = View.GONE
            requireView().find<FloatingActionButton>(R.id.confirmInspectionButton).show()

        } else {
            setIrregularity(inspection.irregularity)

            requireView().find<FloatingActionButton>(R.id.acceptInspectionButton).show()
            requireView().find<FloatingActionButton>(R.id.confirmInspectionButton).hide()
            requireView().find<TextView>(R.id.confirmInspectionLabel).visibility = View.GONE
        }

        // The creation timestamp in milliseconds is shown in the locale's medium date and time
        // style.
        requireView().find<TextView>(R.id.textViewDateTime).text =
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault()).format(Date(inspection.created))

        requireView().find<FloatingActionButton>(R.id.acceptInspectionButton).setOnClickListener {
            listener!!.acceptInspection()
        }


        // Disabling the button and showing progress blocks repeated confirmations;
        // showBackgroundTaskDialog hides the progress again and re-enables the button only on
        // failure.
        requireView().find<FloatingActionButton>(R.id.confirmInspectionButton).setOnClickListener {
            it.isEnabled = false
            requireView().find<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            listener!!.confirmInspectionWithoutIrregularity()
        }

        // The update link, the date, the irregularity title and the offender count all open
        // irregularity editing through the same listener call.
        requireView().find<TextView>(R.id.textViewUpdateIrregularity).setOnClickListener {
            listener!!.updateIrregularity()
        }

        requireView().find<TextView>(R.id.textViewDateTime).setOnClickListener {
            listener!!.updateIrregularity()
        }

        requireView().find<TextView>(R.id.irregularityTitle).setOnClickListener {
            listener!!.updateIrregularity()
        }

        requireView().find<TextView>(R.id.textViewNumberOffenders).setOnClickListener {
            listener!!.updateIrregularity()
        }


        // Formats the inspection's offender count into the number_offenders string resource.
        requireView().find<TextView>(R.id.textViewNumberOffenders).text = getString(R.string.number_offenders, inspection.offenders)


        // Only irregular results raise a notification. Request code 0 with FLAG_UPDATE_CURRENT
        // reuses the same PendingIntent for SplashActivity each time and refreshes its extras.
        if (inspection.irregularity != IrregularityType.OK) {
            val intent: Intent = Intent(CrtmApplication.instance.applicationContext, SplashActivity::class.java)

            displayBasicNotification(PendingIntent.getActivity(CrtmApplication.instance.applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        }
    }

    /**
     * Clears every notification this app has posted before posting the new summary.
     */
    private fun displayBasicNotification(pendingIntent: PendingIntent) {
        val mNotificationManager: NotificationManagerCompat? = NotificationManagerCompat.from(requireActivity())
        mNotificationManager!!.cancelAll()



        // One bold, colored label per field, separated by <br>. The penalty line is added only
        // when penalty > 0: a penalty of 0 gives six lines, and any positive penalty adds a
        // seventh formatted through penalty_euros.
        val resume:String = StringBuilder()
                .append("<font color='#4caf50'><b>").append(getText(R.string.license_label)).append("</b></font> ").append(inspection.license).append("<br>")
                .append("<font color='#4caf50'><b>").append(getText(R.string.line_label)).append("</b></font> ").append(inspection.line).append("<br>")
                .append("<font color='#4caf50'><b>").append(getText(R.string.stop_label)).append("</b></font> ").append(inspection.stop).append("<br>")
                .append("<font color='#4caf50'><b>").append(getText(R.string.rate_label)).append("</b></font> ").append(inspection.rate).append("<br>")
                .append("<font color='#4caf50'><b>").append(getText(R.string.vehicle_label)).append("</b></font> ").append(inspection.vehicle).append("<br>")
                .append("<font color='#4caf50'><b>").append(getText(R.string.irregularity_label)).append("</b></font> ").append(inspection.irregularity.name).append("<br>")
                .append(if (inspection.penalty > 0) {
                    "<font color='#4caf50'><b>" + getText(R.string.penalty_label) + "</b></font> " + getString(R.string.penalty_euros, inspection.penalty) + "<br>"
                } else {
                    ""
                })
                .toString()

        // Html.fromHtml with a flags argument exists only from API 24 (N); older devices take the
        // HtmlCompat path.
        val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(resume, Html.FROM_HTML_MODE_COMPACT)
        } else{
            HtmlCompat.fromHtml(resume, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

        // The action opens the same PendingIntent as the notification body; the wearable hints
        // show it inline and mark it as launching an activity.
        val action: NotificationCompat.Action = NotificationCompat.Action.Builder(R.drawable.ic_exit_to_app_black_24dp,
                getText(R.string.action_label), pendingIntent)
                .extend(
                        NotificationCompat.Action.WearableExtender()
                                .setHintLaunchesActivity(true)
                                .setHintDisplayActionInline(true)
                )
                .build()

        // Posts on the channel whose id the application class defines.
        val mBuilder: NotificationCompat.Builder? = NotificationCompat.Builder(CrtmApplication.instance.applicationContext, CrtmApplication.CHANNEL_ID)

        // When collapsed, the notification shows the irregularity name; when expanded, the
        // big-text style shows the full HTML summary.
        mBuilder
                ?.setSmallIcon(R.drawable.bus_white)
                ?.setDefaults(Notification.DEFAULT_VIBRATE)
                ?.setContentTitle(getText(R.string.result_inspection))
                ?.setContentText(inspection.irregularity.name)
                ?.setWhen(System.currentTimeMillis())
                ?.addAction(action)
                ?.setContentIntent(pendingIntent)
                ?.setStyle(NotificationCompat.BigTextStyle().bigText(spanned).setBigContentTitle("Inspección CRTM"))
                ?.extend(NotificationCompat.WearableExtender())

        // Fixed id 1 means each new result replaces the previous notification rather than adding
        // another one.
        NotificationManagerCompat.from(CrtmApplication.instance.applicationContext).notify(1, mBuilder!!.build())
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws at attach time if the host does not implement the listener, so later listener!!
        // calls find it set while attached.
        if (context is OnInspectionResultFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnInspectionResultFragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the activity reference so the fragment does not keep the activity after detach.
        listener = null
    }


    /**
     * Sets A and B select their letter drawables; any other set, C included, falls through to the
     * C drawables.
     */
    private fun setType(irregularityType: IrregularityType, imageBackground: ImageView, imageForeground: ImageView) {
        if (irregularityType.set == IrregularitySetType.A) {
            imageBackground.setImageResource(R.drawable.alpha_a_circle_outline)
            imageForeground.setImageResource(R.drawable.alpha_a_circle)
        } else if (irregularityType.set == IrregularitySetType.B) {
            imageBackground.setImageResource(R.drawable.alpha_b_circle_outline)
            imageForeground.setImageResource(R.drawable.alpha_b_circle)
        } else {
            imageBackground.setImageResource(R.drawable.alpha_c_circle_outline)
            imageForeground.setImageResource(R.drawable.alpha_c_circle)
        }
    }


    /**
     * Picks the digit from the type's number within its set, so B2 and C2 both show the digit 2. A
     * type not listed leaves the images unchanged.
     */
    private fun setSubType(irregularityType: IrregularityType, subTypeBackground: ImageView, subTypeForeground: ImageView) {
        if (irregularityType == IrregularityType.A1 || irregularityType == IrregularityType.B1 || irregularityType == IrregularityType.C1) {
            subTypeBackground.setImageResource(R.drawable.numeric_1_circle_outline)
            subTypeForeground.setImageResource(R.drawable.numeric_1_circle)
        } else if (irregularityType == IrregularityType.A2 || irregularityType == IrregularityType.B2 || irregularityType == IrregularityType.C2) {
            subTypeBackground.setImageResource(R.drawable.numeric_2_circle_outline)
            subTypeForeground.setImageResource(R.drawable.numeric_2_circle)
        } else if (irregularityType == IrregularityType.A3 || irregularityType == IrregularityType.B3 || irregularityType == IrregularityType.C3) {
            subTypeBackground.setImageResource(R.drawable.numeric_3_circle_outline)
            subTypeForeground.setImageResource(R.drawable.numeric_3_circle)
        } else if (irregularityType == IrregularityType.B4 || irregularityType == IrregularityType.C4) {
            subTypeBackground.setImageResource(R.drawable.numeric_4_circle_outline)
            subTypeForeground.setImageResource(R.drawable.numeric_4_circle)
        } else if (irregularityType == IrregularityType.C5) {
            subTypeBackground.setImageResource(R.drawable.numeric_5_circle_outline)
            subTypeForeground.setImageResource(R.drawable.numeric_5_circle)
        } else if (irregularityType == IrregularityType.C6) {
            subTypeBackground.setImageResource(R.drawable.numeric_6_circle_outline)
            subTypeForeground.setImageResource(R.drawable.numeric_6_circle)
        } else if (irregularityType == IrregularityType.C7) {
            subTypeBackground.setImageResource(R.drawable.numeric_7_circle_outline)
            subTypeForeground.setImageResource(R.drawable.numeric_7_circle)
        }
    }

    /**
     * SRC_IN recolors only the drawable's opaque pixels: the outline gets the set's base color and
     * the filled circle its _light color. A set other than A, B or C leaves any earlier filter in
     * place.
     */
    private fun setColors(irregularityType: IrregularityType, backgroundImage: ImageView, foregroundImage: ImageView) {
        if (irregularityType.set == IrregularitySetType.A) {
            backgroundImage.setColorFilter(resources.getColor(R.color.color_a, requireActivity().theme), PorterDuff.Mode.SRC_IN)
            foregroundImage.setColorFilter(resources.getColor(R.color.color_a_light, requireActivity().theme), PorterDuff.Mode.SRC_IN)
        } else if (irregularityType.set == IrregularitySetType.B) {
            backgroundImage.setColorFilter(resources.getColor(R.color.color_b, requireActivity().theme), PorterDuff.Mode.SRC_IN)
            foregroundImage.setColorFilter(resources.getColor(R.color.color_b_light, requireActivity().theme), PorterDuff.Mode.SRC_IN)
        } else if (irregularityType.set == IrregularitySetType.C) {
            backgroundImage.setColorFilter(resources.getColor(R.color.color_c, requireActivity().theme), PorterDuff.Mode.SRC_IN)
            foregroundImage.setColorFilter(resources.getColor(R.color.color_c_light, requireActivity().theme), PorterDuff.Mode.SRC_IN)
        }
    }


    /**
     * Fills the first badge pair: the letter of the set with its colors, then the subtype digit
     * tinted with the same set colors.
     */
    fun setIrregularity(irregularity: IrregularityType) {
        irregularityNumber2!!.visibility = View.GONE
        setType(irregularity, irregularityType1B!!, irregularityType1F!!)
        setColors(irregularity, irregularityType1B!!, irregularityType1F!!)
        setSubType(irregularity, irregularitySubType1B!!, irregularitySubType1F!!)
        setColors(irregularity, irregularitySubType1B!!, irregularitySubType1F!!)
    }

    /**
     * Raised by offenderHasBeenProcessed only when the inspection records at least one offender.
     */
    var pendingOffenders = 0

    fun offenderHasBeenProcessed() {
        if (inspection.offenders > 0) {
            pendingOffenders++
        }
    }

    /**
     * Called by TitleAdapter with the state the inspector wants. A lock request on an already
     * locked title can only mean an unlock was pending, so that unlock is withdrawn; on an
     * unlocked title the lock is queued. Unlock requests are handled the same way in reverse.
     * Toggling a locked title off and then on again therefore leaves both lists as they were.
     * remove matches entries by TitleRow equality.
     */
    override fun blockTitle(title: TitleRow, lock: Boolean) {
        if (lock){
            debug("We want to lock the title ${title.idTitulo} ${title.name}")
            if (title.lock){
                debug("The title is locked and the inspector wants to lock. It is possible if the title was marked to unlock.")
                unlockTitles.remove(title)
            }else {
                debug("The title is unlocked but the inspector wants to lock")
                lockTitles.add(title)
            }
        }else{
            debug("We want to unlock the title ${title.idTitulo} ${title.name}")
            if (title.lock){
                debug("The title is locked and the inspector wants to unlock.")
                unlockTitles.add(title)
            }else{
                debug("The title is locked and the inspector wants to unlock. It is possible if the title was marked to lock")
                lockTitles.remove(title)
            }
        }
    }


    /**
     * Handles exactly one change per call, in this order: the application lock if the checkbox
     * differs from the card, then the first title to lock, then the first title to unlock. The
     * intent is passed straight to initBloqueo. For example, with the checkbox changed and two
     * titles queued, three calls are needed, one per change.
     */
    fun startLockingTitle(intent: Intent) {
        if (ttpRowInfo != null) {
            // After a successful application-lock change, finalizeBloqueo sets lock on this same
            // TtpRow object, so on the next call the states match and the titles are handled.
            if (ttpRowInfo!!.lock != requireView().find<CheckBox>(R.id.checkBoxAppLock).isChecked) {
                if (requireView().find<CheckBox>(R.id.checkBoxAppLock).isChecked) {
                    info("We are going to lock the App")
                    title = Pair(ttpRowInfo!!,ACTION_LOCK)
                    showBackgroundTaskLockDialog("Bloqueando la Aplicación " + ttpRowInfo!!.serialNumber + "...")
                    // The session token is read with !!, so this requires a token to be present on
                    // the application instance.
                    ZaltetroBITSDK.getInstance().initBloqueo(CrtmApplication.instance.jwt!!, intent, ACTION_LOCK, APP_IDENTIFIER, this)
                } else {
                    info("We are going to lock the App")
                    title = Pair(ttpRowInfo!!,ACTION_UNLOCK)
                    showBackgroundTaskLockDialog("Desbloqueando la Aplicación " + ttpRowInfo!!.serialNumber + "...")
                    ZaltetroBITSDK.getInstance().initBloqueo(CrtmApplication.instance.jwt!!, intent, ACTION_UNLOCK, APP_IDENTIFIER, this)
                }
            } else if (lockTitles.isNotEmpty()) {
                //We make sure there is at least one title in the list
                title = Pair(lockTitles[0],ACTION_LOCK)
                // Always uses the head of the list; an entry is removed only on success, so a
                // failed attempt retries the same title on the next call.
                showBackgroundTaskLockDialog("Bloqueando el Título " + lockTitles[0].name +" ("+ lockTitles[0].fedIndex+ ")...")
                ZaltetroBITSDK.getInstance().initBloqueo(CrtmApplication.instance.jwt!!, intent, ACTION_LOCK, lockTitles[0].fedIndex.toString(), this)
            } else if (unlockTitles.isNotEmpty()) {
                //We make sure there is at least one title in the list
                title = Pair(unlockTitles[0],ACTION_UNLOCK)
                showBackgroundTaskLockDialog("Desbloqueo el Título " + unlockTitles[0].name + " ("+ unlockTitles[0].fedIndex+ ")...")
                ZaltetroBITSDK.getInstance().initBloqueo(CrtmApplication.instance.jwt!!, intent, ACTION_UNLOCK, unlockTitles[0].fedIndex.toString(), this)
            }
        } else {
            // Shown as a finished dialog with the alert icon, because there is no card to act on.
            showBackgroundTaskLockDialog("No existe tarjeta", true, false)
        }
    }

    /**
     * Only a successful operation whose map has a STATUS equal to the OK code writes to the
     * database. A successful operation with a null map or another status writes nothing and leaves
     * the current dialog as it is.
     */
    override fun finalizeBloqueo(map: HashMap<String, String>?, operation: BITInfoOperation?) {
        if (operation?.isSuccess == true) {
            info("Finalizado el bloqueo $map")
            if (map != null) {
                val status = map["STATUS"]
                info("Finalizado el bloqueo con status $status")
                if (status == CrtmApiServiceResponseCode.OK.status) {
                    val dbHelper: MyDatabaseOpenHelper = MyDatabaseOpenHelper.getInstance(requireActivity())
                    // Application-lock result: the card's lock flag follows the action and is
                    // saved. The TtpRow queues are not touched, so the message still depends on
                    // whether any titles remain queued.
                    if (title.first is TtpRow){
                        val ttpRow:TtpRow = title.first as TtpRow
                        ttpRow.lock = title.second == ACTION_LOCK
                        dbHelper.update(ttpRow)
                        if (title.second == ACTION_LOCK){
                            if (lockTitles.isEmpty() && unlockTitles.isEmpty()){
                                showBackgroundTaskLockDialog("Proceso realizado con éxito. Se ha bloqueado la Aplicación.", true, true)
                            }else{
                                //Still pending modifications on titles
                                showBackgroundTaskLockDialog("Proceso realizado con éxito. Se ha bloqueado la Aplicación. Aún tiene pendiente la modificación del estado de los titulos. Por favor, acerque de nuevo la TTP para poder terminar la tarea.", true, true)
                            }
                        }else{
                            if (lockTitles.isEmpty() && unlockTitles.isEmpty()){
                                showBackgroundTaskLockDialog("Proceso realizado con éxito. Se ha desbloqueado la Aplicación.", true, true)
                            }else{
                                //Still pending modifications on titles
                                showBackgroundTaskLockDialog("Proceso realizado con éxito. Se ha desbloqueado la Aplicación. Aún tiene pendiente la modificación del estado de los titulos. Por favor, acerque de nuevo la TTP para poder terminar la tarea.", true, true)
                            }
                        }
                    }else {
                        // Title result: the row is saved with its new flag and removed from its
                        // queue. While either queue still has entries, the message asks the
                        // inspector to tap the card again.
                        val titleRow:TitleRow = title.first as TitleRow
                        titleRow.lock = title.second == ACTION_LOCK
                        dbHelper.update(titleRow)
                        if (title.second == ACTION_LOCK){
                            lockTitles.remove(titleRow)
                            if (lockTitles.isEmpty() && unlockTitles.isEmpty()){
                                showBackgroundTaskLockDialog("Proceso realizado con éxito. Se ha bloqueado el Título.", true, true)
                            }else{
                                //Still pending modifications on titles
                                showBackgroundTaskLockDialog("Proceso realizado con éxito. Se ha bloqueado el Título. Aún tiene pendiente la modificación del estado de los titulos. Por favor, acerque de nuevo la TTP para poder terminar la tarea.", true, true)
                            }
                        }else{
                            unlockTitles.remove(titleRow)
                            if (lockTitles.isEmpty() && unlockTitles.isEmpty()){
                                showBackgroundTaskLockDialog("Proceso realizado con éxito. Se ha desbloqueado el Título.", true, true)
                            }else{
                                //Still pending modifications on titles
                                showBackgroundTaskLockDialog("Proceso realizado con éxito. Se ha desbloqueado el Título. Aún tiene pendiente la modificación del estado de los titulos. Por favor, acerque de nuevo la TTP para poder terminar la tarea.", true, true)
                            }
                        }
                    }
                }
            }
        } else {
            // Failure path; when operation is null, its code and message are printed as null.
            showBackgroundTaskLockDialog("Error en el bloqueo de la TTP " + operation?.code + " - " + operation?.message +  '.', true, false)
        }
    }


    /**
     * Defaults give a progress state: spinner shown and Accept hidden. finished=true shows Accept
     * and swaps the spinner for a check icon on success or an alert icon on failure.
     */
    private fun showBackgroundTaskLockDialog(info: String, finished:Boolean = false, result:Boolean = true) {

        if (dialog != null) {
            dialog!!.dismiss()
            dialog = null
        }
        val builderDialog = AlertDialog.Builder(activity)
        builderDialog.setView(layoutInflater.inflate(R.layout.dialog_background_task, null))
        // The isInitialized check is needed because the no-card path can reach here before any
        // request has set `title`; in that case the dialog has no heading.
        if (::title.isInitialized && title.first is TtpRow){
            if (title.second == ACTION_LOCK) {
                builderDialog.setTitle(resources.getString(R.string.title_locking_ttp))
            }else{
                builderDialog.setTitle(resources.getString(R.string.title_unlocking_ttp))
            }
        }else if (::title.isInitialized) {
            if (title.second == ACTION_LOCK) {
                builderDialog.setTitle(resources.getString(R.string.title_locking_title))
            }else{
                builderDialog.setTitle(resources.getString(R.string.title_unlocking_title))
            }
        }
        builderDialog.setIcon(R.mipmap.ic_launcher)
        builderDialog.setPositiveButton(R.string.accept, DismissDialogListener)
        dialog = builderDialog.create()
        dialog?.show()

        // getButton only returns the buttons after show(), so the view adjustments follow the show
        // call.
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.visibility = View.INVISIBLE
        dialog?.findViewById<ProgressBar>(R.id.progressBarBackgroundTask)?.visibility = View.VISIBLE
        dialog?.findViewById<ImageView>(R.id.imageBackgroundTask)?.visibility = View.INVISIBLE
        dialog?.findViewById<TextView>(R.id.infoBackgroundTask)?.text = info

        if (finished) {
            dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.visibility = View.VISIBLE
            dialog?.findViewById<ProgressBar>(R.id.progressBarBackgroundTask)?.visibility = View.INVISIBLE
            dialog?.findViewById<ImageView>(R.id.imageBackgroundTask)?.visibility = View.VISIBLE
            if (result){
                dialog?.findViewById<ImageView>(R.id.imageBackgroundTask)?.setImageResource(R.drawable.check_outline)
            }else{
                dialog?.findViewById<ImageView>(R.id.imageBackgroundTask)?.setImageResource(R.drawable.alert)
                dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Called by the host with the confirmation outcome. The confirm button is enabled as !result,
     * so success keeps it disabled and failure re-enables it for a retry. The dialog cannot be
     * cancelled: success offers Accept, which reports checkedInspectionWithoutIrregularity, and
     * failure offers only the dismiss button.
     */
    fun showBackgroundTaskDialog(info: String, finished:Boolean = false, result:Boolean = true) {

        requireView().find<FloatingActionButton>(R.id.confirmInspectionButton).isEnabled = !result
        requireView().find<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        if (dialog != null) {
            dialog!!.dismiss()
            dialog = null
        }
        val builderDialog = AlertDialog.Builder(activity)
        builderDialog.setView(layoutInflater.inflate(R.layout.dialog_background_task, null))
        builderDialog.setTitle(resources.getString(R.string.title_inspection))
        builderDialog.setIcon(R.mipmap.ic_launcher)
        builderDialog.setCancelable(false)
        // The lambda's dialog parameter shadows the field and refers to the dialog being clicked.
        builderDialog.setPositiveButton(R.string.accept) { dialog, which ->
            listener!!.checkedInspectionWithoutIrregularity()
            dialog!!.dismiss()
        }
        builderDialog.setNegativeButton("Entendido", DismissDialogListener)
        dialog = builderDialog.create()
        dialog?.show()

        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.visibility = View.INVISIBLE
        dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.visibility = View.INVISIBLE
        dialog?.findViewById<ProgressBar>(R.id.progressBarBackgroundTask)?.visibility = View.VISIBLE
        // These two lookups use !!, so they expect the inflated layout to contain both views.
        dialog!!.findViewById<ImageView>(R.id.imageBackgroundTask).visibility = View.INVISIBLE
        dialog!!.findViewById<TextView>(R.id.infoBackgroundTask).text = info

        if (finished) {
            dialog?.findViewById<ProgressBar>(R.id.progressBarBackgroundTask)?.visibility = View.INVISIBLE
            dialog?.findViewById<ImageView>(R.id.imageBackgroundTask)?.visibility = View.VISIBLE
            if (result){
                dialog?.findViewById<ImageView>(R.id.imageBackgroundTask)?.setImageResource(R.drawable.check_outline_green)
                dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.visibility = View.VISIBLE
            }else{
                dialog?.findViewById<ImageView>(R.id.imageBackgroundTask)?.setImageResource(R.drawable.alert)
                dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.visibility = View.VISIBLE
            }
        }
    }


}
