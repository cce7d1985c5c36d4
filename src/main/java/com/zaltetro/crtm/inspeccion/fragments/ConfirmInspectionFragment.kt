/*
 * Builds the summary screen that closes an inspection. It reads the irregularity, the inspection
 * kind, the identity document kind, the penalty, the paid flag, the observations and the timestamp
 * from its arguments bundle, then fills the layout with the matching title, letter and number
 * icons, tints, ticket text and amount. Its buttons report back to the host through
 * OnConfirmInspectionInteractionListener. Data flows from newInstance into arguments, then into
 * fields in onCreate, then into views in onViewCreated, where setIrregularityView must run before
 * setTicketsView because only the former assigns resolutionType. The host drives progress feedback
 * through showBackgroundTaskDialog, which shares the single dialog field with showConfirmDialog,
 * and each of them dismisses whatever that field held before replacing it.
 */
package com.zaltetro.crtm.inspeccion.fragments

import android.app.AlertDialog
import android.content.Context
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.db.util.InspectionType
import com.zaltetro.crtm.inspeccion.db.util.IrregularitySetType
import com.zaltetro.crtm.inspeccion.db.util.IrregularityType
import com.zaltetro.crtm.inspeccion.db.util.ResolutionType
import com.zaltetro.crtm.inspeccion.model.PersonalDataType
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.JvmStatic
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug

/**
 * Variables para crear un objeto [ConfirmInspectionFragment].
 */
private const val ARG_PARAM_INSPECTION_TIMESTAMP = "timestamp"

/**
 * Bundle key for the InspectionType constant name. newInstance writes it with putString and
 * onCreate reads it back with getString, so both sides depend on this one constant, and renaming
 * the string cannot break the pairing as long as both keep using it.
 */
private const val ARG_PARAM_INSPECTION_TYPE = "inspection_type"

/**
 * Bundle key for the PersonalDataType constant name. Although newInstance accepts a nullable value
 * for it, onCreate applies !! before valueOf, so the stored value must be a non-null constant
 * name.
 */
private const val ARG_PARAM_PERSONAL_DATA_TYPE = "personalData"

/**
 * Bundle key for the IrregularityType constant name. Its value selects the branch in
 * setIrregularityView and, through the constant's set property, which buttons and dialogs
 * onViewCreated offers.
 */
private const val ARG_PARAM_IRREGULARITY_TYPE = "irregularity"

/**
 * Bundle key for the inspector's free text. The value may be absent or null, because onCreate
 * keeps the raw nullable string and onViewCreated substitutes the without_comments text in that
 * case.
 */
private const val ARG_PARAM_OBSERVATIONS = "observations"

/**
 * Bundle key for the penalty, stored with putDouble. If the key is missing, Bundle.getDouble
 * returns 0.0, so the screen would show a zero amount instead of failing.
 */
private const val ARG_PARAM_PENALTY = "penalty"

/**
 * Bundle key for the paid flag. A missing key reads as false through Bundle.getBoolean, which
 * means the full amount is shown, the B irregularities take the notification resolution and the
 * inspector ticket button stays visible.
 */
private const val ARG_PARAM_PAID = "paid"

/**
 * Fragment that must be hosted by a context implementing OnConfirmInspectionInteractionListener,
 * which onAttach enforces. Mixing in AnkoLogger supplies the debug call used when an irregularity
 * has no matching branch.
 */
class ConfirmInspectionFragment : Fragment(), AnkoLogger {

    /**
     * Set only in onCreate from the arguments. It picks the branch in setIrregularityView, and its
     * set property, compared with IrregularitySetType.C, together with inspectionType decides
     * whether the accept button is hidden and whether printing the passenger ticket opens the
     * confirmation dialog.
     */
    private lateinit var irregularityType: IrregularityType
    /**
     * Only ever compared against InspectionType.TTP. Any other value shows the accept button and
     * never opens the confirmation dialog after printing, whatever the irregularity set.
     */
    private lateinit var inspectionType: InspectionType
    /**
     * Read once by setPersonalDataView to choose the sentence describing which identity document
     * was used.
     */
    private lateinit var personalDataType: PersonalDataType
    /**
     * Full penalty amount as passed in. It is never changed here; the display halves it when paid
     * is true, so 80.0 with paid shows 40.0 and 80.0 without paid shows 80.0.
     */
    private var penalty: Double = 0.0
    /**
     * Drives three separate outcomes: the halved amount in penaltyDescription, the choice between
     * the two B resolutions, and hiding the inspector ticket button and its label.
     */
    private var paid: Boolean = false
    /**
     * Nullable because the argument may be missing or null. onViewCreated treats null and the
     * empty string alike, and shows any other content, including whitespace, unchanged.
     */
    private var observations: String? = null
    /**
     * Milliseconds since the epoch, as java.util.Date expects. The field stays null only when the
     * fragment has no arguments, and setIrregularityView dereferences it with !!, so such a
     * fragment fails as soon as its view is created.
     */
    private var timestamp: Long? = null

    /**
     * Host callback, non-null only between onAttach and onDetach. Every click handler and the
     * dialog's positive button dereference it with !!, so they rely on clicks arriving while the
     * fragment is attached.
     */
    private var listener: OnConfirmInspectionInteractionListener? = null

    /**
     * Derived rather than passed in: setIrregularityView assigns it from irregularityType and, for
     * the B group, from paid. setTicketsView reads it, and reading a lateinit property before
     * assignment throws UninitializedPropertyAccessException, which fixes the call order in
     * onViewCreated.
     */
    private lateinit var resolutionType: ResolutionType

    /**
     * The dialog created most recently by this fragment, or null. Both showBackgroundTaskDialog
     * and showConfirmDialog dismiss the current value before storing a new one, so a progress
     * dialog and a confirmation dialog replace each other rather than stacking.
     */
    private var dialog: AlertDialog? = null

    /**
     * Contract the hosting context must fulfil. onAttach throws if the context does not implement
     * it, so every callback here can assume a host to receive it.
     */
    interface OnConfirmInspectionInteractionListener {
        /**
         * Sent by the accept button after the button disables itself. The button is enabled again
         * only when showBackgroundTaskDialog runs, so until then a second tap cannot send this
         * callback again.
         */
        fun confirmInspection()
        /**
         * Sent only from the positive button of the background-task dialog. That button is made
         * visible only when showBackgroundTaskDialog is called with finished true and result true,
         * so this callback marks a successful completion.
         */
        fun checkedInspection()
        /**
         * Sent by the home button. The fragment changes no state of its own before calling it.
         */
        fun rejectInspection()
        /**
         * The flag tells the host which ticket was requested: true comes from the passenger ticket
         * button and false from the inspector ticket button.
         */
        fun printTicket(passenger: Boolean)
    }

    /**
     * Copies the arguments into fields before any view exists, so onViewCreated and its helpers
     * can read plain fields. The bundle must come from newInstance, because missing keys or names
     * that match no enum constant make this method throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When arguments is null the whole block is skipped, leaving the three lateinit fields
        // unassigned and timestamp null. The first later read of any of them then throws.
        arguments?.let {
            // Enum valueOf needs an exact, case-sensitive constant name: an unknown name throws
            // IllegalArgumentException, and a missing key fails earlier at the !! with a
            // NullPointerException.
            irregularityType = IrregularityType.valueOf(it.getString(ARG_PARAM_IRREGULARITY_TYPE)!!)
            inspectionType = InspectionType.valueOf(it.getString(ARG_PARAM_INSPECTION_TYPE)!!)
            // newInstance takes personalDataType as a nullable String, but a null stored there
            // ends here in a NullPointerException, so callers must pass a real PersonalDataType
            // name.
            personalDataType = PersonalDataType.valueOf(it.getString(ARG_PARAM_PERSONAL_DATA_TYPE)!!)
            // Primitive getters never return null; a missing penalty reads as 0.0 and a missing
            // paid flag reads as false.
            penalty = it.getDouble(ARG_PARAM_PENALTY)
            paid = it.getBoolean(ARG_PARAM_PAID)
            observations = it.getString(ARG_PARAM_OBSERVATIONS)
            // getLong returns 0 for a missing key, which the date view would format as the epoch
            // start in the device time zone, not as an error.
            timestamp = it.getLong(ARG_PARAM_INSPECTION_TIMESTAMP)
        }
    }

    /**
     * Inflates with attachToRoot false because the fragment manager adds the returned view to the
     * container itself, and attaching it here as well would add it twice.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_confirm_inspection, container, false)
    }

    /**
     * Fills every view from the fields that onCreate set and wires the buttons. The order matters:
     * setIrregularityView assigns resolutionType, which setTicketsView reads on the next line.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must stay before setTicketsView; swapping them reads resolutionType before any branch
        // has assigned it.
        setIrregularityView()
        setTicketsView()
        // setPersonalDataView only builds the string, and this line places it in the view, so the
        // helper itself touches no views.
        requireView().findViewById<TextView>(R.id.personalDataDescription).text = setPersonalDataView()
        // penalty_euros is formatted with one numeric argument. When paid is true it receives half
        // the penalty, for example 50.0 becomes 25.0, and otherwise it receives the full amount.
        requireView().findViewById<TextView>(R.id.penaltyDescription).text =
            resources.getString(R.string.penalty_euros, if (paid) penalty / 2 else penalty)
        // Both null and empty observations fall back to the without_comments resource. The !! is
        // reached only after the null check has passed, and any non-empty text, even spaces, is
        // shown unchanged.
        requireView().findViewById<TextView>(R.id.observation).text =
            if (observations != null && observations!!.isNotEmpty()) observations else resources.getString(
                R.string.without_comments
            )
        // Decision table for the accept button: TTP with an irregularity in set C hides the button
        // and removes its label, TTP with any other set shows it, and any other inspection type
        // shows it. The show branches leave the label as the layout defines it.
        if (inspectionType == InspectionType.TTP) {
            if (irregularityType.set == IrregularitySetType.C) {
                // FloatingActionButton.hide animates the button out, while the label gets GONE so
                // it also stops taking space. The click listener set below is still attached, but
                // a hidden button receives no taps.
                requireView().findViewById<FloatingActionButton>(R.id.acceptPenaltyButton).hide()
                requireView().findViewById<TextView>(R.id.acceptPenaltyLabel).visibility = View.GONE
            } else {
                requireView().findViewById<FloatingActionButton>(R.id.acceptPenaltyButton).show()
            }
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.acceptPenaltyButton).show()
        }
        // Attached in every case, including when the button was just hidden, so this single
        // handler covers all paths.
        requireView().findViewById<FloatingActionButton>(R.id.acceptPenaltyButton).setOnClickListener {
            // Disabling before calling the host blocks a double tap from sending confirmInspection
            // twice. showBackgroundTaskDialog sets isEnabled back to true, and showConfirmDialog
            // does not.
            it.isEnabled = false
            listener!!.confirmInspection()
        }
        // Home always sends rejectInspection, whatever the irregularity, payment or inspection
        // type.
        requireView().findViewById<FloatingActionButton>(R.id.homeButton).setOnClickListener {
            listener!!.rejectInspection()
        }
        // The passenger ticket button is always wired, and its visibility is left as the layout
        // defines it.
        requireView().findViewById<FloatingActionButton>(R.id.printPassengerTicket)
            .setOnClickListener {
                // The print request goes to the host first. The confirmation dialog follows only
                // for the same TTP plus set C combination that hid the accept button, so every
                // other case just prints.
                listener!!.printTicket(true)
                if (irregularityType.set == IrregularitySetType.C && inspectionType == InspectionType.TTP) {
                    showConfirmDialog()
                }

            }
        // When the penalty is paid, the inspector ticket button and its label become INVISIBLE
        // rather than GONE, so they keep their space and the rest of the layout does not shift.
        if (paid) {
            requireView().findViewById<FloatingActionButton>(R.id.printInspectorTicket).visibility =
                View.INVISIBLE
            requireView().findViewById<TextView>(R.id.printInspectorTicketLabel).visibility = View.INVISIBLE
        }
        // The listener is set even when the button was made invisible above. Invisible views do
        // not receive touches, so in the paid case it never fires.
        requireView().findViewById<FloatingActionButton>(R.id.printInspectorTicket)
            .setOnClickListener {
                // False selects the inspector copy in the host's printTicket, as opposed to true
                // for the passenger button.
                listener!!.printTicket(false)
            }
    }

    /**
     * Fills the irregularity block. It hides two text views that this screen does not use, writes
     * the formatted inspection date, then for each irregularity sets the title, the letter and
     * number icons, their tint and resolutionType. resolutionType is assigned only inside the
     * known branches; the fallback branch just logs through debug and leaves it unassigned, so
     * setTicketsView, which always runs next, needs one of the listed constants here.
     */
    private fun setIrregularityView() {
        // Both views are hidden unconditionally on this screen, whatever irregularity is shown.
        requireView().findViewById<TextView>(R.id.textViewUpdateIrregularity).visibility =
            View.GONE
        requireView().findViewById<TextView>(R.id.textViewNumberOffenders).visibility = View.GONE
        // Date takes milliseconds since the epoch. MEDIUM style for both date and time follows
        // Locale.getDefault() for wording and order, and the time is shown in the device's default
        // time zone. The !! fails when the arguments were missing and timestamp stayed null.
        requireView().findViewById<TextView>(R.id.textViewDateTime).text = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault()
        ).format(Date(timestamp!!))
        // Groups of branches: A1 to A3 use color_a and TYPE_A_WARNING; B1 to B4 use color_b and a
        // resolution that depends on paid; C1 to C7 use color_c and TYPE_C_MOVE_OFF; D uses
        // color_d, hides the number icons and uses TYPE_D_WARNING. Any other constant only writes
        // a debug log.
        when (irregularityType) {
            // A1 shows letter A with number 1. The two views named with a 1B suffix get the
            // outline drawables and the base color, and the two with a 1F suffix get the filled
            // drawables and the lighter color.
            IrregularityType.A1 -> {
                requireView().findViewById<TextView>(R.id.irregularityTitle)
                    .text = resources.getString(R.string.irregularity_A1)
                // Each symbol has an outline view and a filled view. Both receive an image here
                // and a separate tint below, and that pairing is repeated in every branch.
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                        .setImageResource(R.drawable.alpha_a_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                        .setImageResource(R.drawable.alpha_a_circle)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                        .setImageResource(R.drawable.numeric_1_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                        .setImageResource(R.drawable.numeric_1_circle)

                // Every A irregularity ends in TYPE_A_WARNING, whatever the paid flag, so
                // setTicketsView shows the ticket_warning_irregularityA text for all three.
                resolutionType = ResolutionType.TYPE_A_WARNING
                // Resources.getColor with a Theme argument exists only from API 23 (M), so older
                // devices take the else branch with ContextCompat.getColor. Both branches use the
                // same color ids on the same four views, so the tint does not depend on the
                // Android version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // PorterDuff SRC_IN keeps the drawable's alpha mask and replaces its color, so
                    // the letter or number keeps its shape and takes the resource color.
                    // activity!! holds because onViewCreated runs while the fragment is attached.
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_a,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_a_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_a,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_a_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                } else {

                    // Pre-M branch: ContextCompat.getColor resolves the same color resources
                    // through the activity context. It must tint the same four views with the same
                    // base and light pairing as the branch above.
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_a
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_a_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_a
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_a_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                }
            }
            // A2 matches A1 in title style, letter A, tint and resolution. It differs only in the
            // title string and the number 2 drawables.
            IrregularityType.A2 -> {
                requireView().findViewById<TextView>(R.id.irregularityTitle)
                    .text = resources.getString(R.string.irregularity_A2)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                        .setImageResource(R.drawable.alpha_a_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                        .setImageResource(R.drawable.alpha_a_circle)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                        .setImageResource(R.drawable.numeric_2_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                        .setImageResource(R.drawable.numeric_2_circle)

                // Same warning resolution as A1, so the ticket description is identical for A1 to
                // A3.
                resolutionType = ResolutionType.TYPE_A_WARNING
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_a,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_a_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_a,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_a_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                } else {

                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_a
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_a_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_a
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_a_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                }
            }
            // A3 matches the other A cases except for its title and the number 3 drawables.
            IrregularityType.A3 -> {
                requireView().findViewById<TextView>(R.id.irregularityTitle)
                    .text = resources.getString(R.string.irregularity_A3)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                        .setImageResource(R.drawable.alpha_a_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                        .setImageResource(R.drawable.alpha_a_circle)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                        .setImageResource(R.drawable.numeric_3_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                        .setImageResource(R.drawable.numeric_3_circle)

                // The A warning again, independent of payment.
                resolutionType = ResolutionType.TYPE_A_WARNING
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_a,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_a_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_a,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_a_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                } else {

                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_a
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_a_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_a
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_a_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                }
            }
            // B1 shows letter B with number 1 and uses color_b for the outline views and
            // color_b_light for the filled ones.
            IrregularityType.B1 -> {
                requireView().findViewById<TextView>(R.id.irregularityTitle)
                    .text = resources.getString(R.string.irregularity_B1)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                        .setImageResource(R.drawable.alpha_b_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                        .setImageResource(R.drawable.alpha_b_circle)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                        .setImageResource(R.drawable.numeric_1_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                        .setImageResource(R.drawable.numeric_1_circle)

                // The B resolution depends on payment: paid true yields TYPE_B_EXTRA_RECHARGE,
                // which setTicketsView maps to ticket_extra_charge_irregularityB, and paid false
                // yields TYPE_B_NOTIFICATION_EXTRA_RECHARGE, which maps to
                // ticket_notification_charge_irregularityB.
                resolutionType = if (paid)
                    ResolutionType.TYPE_B_EXTRA_RECHARGE
                else
                    ResolutionType.TYPE_B_NOTIFICATION_EXTRA_RECHARGE
                // Same API 23 split as in the A branches, here with the B color pair.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_b,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_b_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_b,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_b_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                } else {

                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_b
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_b_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_b
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_b_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                }
            }
            // B2 matches B1 apart from its title and the number 2 drawables.
            IrregularityType.B2 -> {
                requireView().findViewById<TextView>(R.id.irregularityTitle)
                    .text = resources.getString(R.string.irregularity_B2)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                        .setImageResource(R.drawable.alpha_b_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                        .setImageResource(R.drawable.alpha_b_circle)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                        .setImageResource(R.drawable.numeric_2_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                        .setImageResource(R.drawable.numeric_2_circle)

                // The same paid-driven choice as B1, so B1 to B4 always show the same ticket text
                // for the same paid value.
                resolutionType = if (paid)
                    ResolutionType.TYPE_B_EXTRA_RECHARGE
                else
                    ResolutionType.TYPE_B_NOTIFICATION_EXTRA_RECHARGE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_b,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_b_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_b,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_b_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                } else {

                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_b
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_b_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_b
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_b_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                }
            }
            // B3 follows the B pattern with the number 3 drawables.
            IrregularityType.B3 -> {
                requireView().findViewById<TextView>(R.id.irregularityTitle)
                    .text = resources.getString(R.string.irregularity_B3)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                        .setImageResource(R.drawable.alpha_b_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                        .setImageResource(R.drawable.alpha_b_circle)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                        .setImageResource(R.drawable.numeric_3_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                        .setImageResource(R.drawable.numeric_3_circle)

                // Paid again picks between extra recharge and notification of extra recharge.
                resolutionType = if (paid)
                    ResolutionType.TYPE_B_EXTRA_RECHARGE
                else
                    ResolutionType.TYPE_B_NOTIFICATION_EXTRA_RECHARGE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_b,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_b_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_b,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_b_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                } else {

                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_b
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_b_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_b
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_b_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                }
            }
            // B4 follows the B pattern with the number 4 drawables.
            IrregularityType.B4 -> {
                requireView().findViewById<TextView>(R.id.irregularityTitle)
                    .text = resources.getString(R.string.irregularity_B4)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                        .setImageResource(R.drawable.alpha_b_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                        .setImageResource(R.drawable.alpha_b_circle)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                        .setImageResource(R.drawable.numeric_4_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                        .setImageResource(R.drawable.numeric_4_circle)

                // Identical paid rule to the other B branches, and any new B constant needs the
                // same rule to keep the ticket text consistent.
                resolutionType = if (paid)
                    ResolutionType.TYPE_B_EXTRA_RECHARGE
                else
                    ResolutionType.TYPE_B_NOTIFICATION_EXTRA_RECHARGE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_b,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_b_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_b,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_b_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                } else {

                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_b
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_b_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_b
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_b_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                }
            }
            // C1 shows letter C with number 1, tinted with color_c and color_c_light. Whether the
            // accept button is hidden does not depend on this branch but on irregularityType.set
            // in onViewCreated.
            IrregularityType.C1 -> {
                requireView().findViewById<TextView>(R.id.irregularityTitle)
                    .text = resources.getString(R.string.irregularity_C1)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                        .setImageResource(R.drawable.alpha_c_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                        .setImageResource(R.drawable.alpha_c_circle)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                        .setImageResource(R.drawable.numeric_1_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                        .setImageResource(R.drawable.numeric_1_circle)

                // All C irregularities resolve to TYPE_C_MOVE_OFF, whatever the paid flag, so
                // ticketDescription shows the ticket_move_off_irregularityC text.
                resolutionType = ResolutionType.TYPE_C_MOVE_OFF
                // Same version split, here with the C color pair.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                } else {

                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                }
            }
            // C2 differs from C1 only in its title and the number 2 drawables.
            IrregularityType.C2 -> {
                requireView().findViewById<TextView>(R.id.irregularityTitle)
                    .text = resources.getString(R.string.irregularity_C2)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                        .setImageResource(R.drawable.alpha_c_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                        .setImageResource(R.drawable.alpha_c_circle)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                        .setImageResource(R.drawable.numeric_2_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                        .setImageResource(R.drawable.numeric_2_circle)

                // Move-off resolution, as in every C branch.
                resolutionType = ResolutionType.TYPE_C_MOVE_OFF
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                } else {

                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                }
            }
            // C3 uses the number 3 drawables with the C colors.
            IrregularityType.C3 -> {
                requireView().findViewById<TextView>(R.id.irregularityTitle)
                    .text = resources.getString(R.string.irregularity_C3)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                        .setImageResource(R.drawable.alpha_c_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                        .setImageResource(R.drawable.alpha_c_circle)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                        .setImageResource(R.drawable.numeric_3_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                        .setImageResource(R.drawable.numeric_3_circle)

                // TYPE_C_MOVE_OFF again.
                resolutionType = ResolutionType.TYPE_C_MOVE_OFF
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                } else {

                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                }
            }
            // C4 uses the number 4 drawables with the C colors.
            IrregularityType.C4 -> {
                requireView().findViewById<TextView>(R.id.irregularityTitle)
                    .text = resources.getString(R.string.irregularity_C4)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                        .setImageResource(R.drawable.alpha_c_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                        .setImageResource(R.drawable.alpha_c_circle)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                        .setImageResource(R.drawable.numeric_4_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                        .setImageResource(R.drawable.numeric_4_circle)

                // TYPE_C_MOVE_OFF again, independent of payment.
                resolutionType = ResolutionType.TYPE_C_MOVE_OFF
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                } else {

                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                }
            }
            // C5 uses the number 5 drawables with the C colors.
            IrregularityType.C5 -> {
                requireView().findViewById<TextView>(R.id.irregularityTitle)
                    .text = resources.getString(R.string.irregularity_C5)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                        .setImageResource(R.drawable.alpha_c_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                        .setImageResource(R.drawable.alpha_c_circle)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                        .setImageResource(R.drawable.numeric_5_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                        .setImageResource(R.drawable.numeric_5_circle)

                // Move-off resolution for C5.
                resolutionType = ResolutionType.TYPE_C_MOVE_OFF
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                } else {

                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                }
            }
            // C6 uses the number 6 drawables with the C colors.
            IrregularityType.C6 -> {
                requireView().findViewById<TextView>(R.id.irregularityTitle)
                    .text = resources.getString(R.string.irregularity_C6)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                        .setImageResource(R.drawable.alpha_c_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                        .setImageResource(R.drawable.alpha_c_circle)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                        .setImageResource(R.drawable.numeric_6_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                        .setImageResource(R.drawable.numeric_6_circle)

                // Move-off resolution for C6.
                resolutionType = ResolutionType.TYPE_C_MOVE_OFF
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                } else {

                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                }
            }
            // C7 uses the number 7 drawables, the highest number drawn in any branch.
            IrregularityType.C7 -> {
                requireView().findViewById<TextView>(R.id.irregularityTitle)
                    .text = resources.getString(R.string.irregularity_C7)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                        .setImageResource(R.drawable.alpha_c_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                        .setImageResource(R.drawable.alpha_c_circle)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                        .setImageResource(R.drawable.numeric_7_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                        .setImageResource(R.drawable.numeric_7_circle)

                // Move-off resolution for C7, the last C constant handled here.
                resolutionType = ResolutionType.TYPE_C_MOVE_OFF
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_c_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                } else {

                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularitySubType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_c_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                }
            }
            // D has only a letter and no number, so it sets the two letter views and then removes
            // the whole number block.
            IrregularityType.D -> {
                requireView().findViewById<TextView>(R.id.irregularityTitle)
                    .text = resources.getString(R.string.irregularity_D)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                        .setImageResource(R.drawable.alpha_d_circle_outline)
                requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                        .setImageResource(R.drawable.alpha_d_circle)
                // Hiding the irregularitySubType1 container with GONE removes the number views and
                // their space. That is why the tint code in this branch touches only the two
                // letter views.
                requireView().findViewById<ConstraintLayout>(R.id.irregularitySubType1).visibility =
                    View.GONE

                // D gets its own warning resolution, which setTicketsView maps to the
                // irregularity_D text rather than a dedicated ticket string.
                resolutionType = ResolutionType.TYPE_D_WARNING
                // Version split for the D color pair, which tints only the two letter views.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_d,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                resources.getColor(
                                    R.color.color_d_light,
                                    activity!!.theme
                                ), PorterDuff.Mode.SRC_IN
                            )
                } else {

                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1B)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_d
                                ), PorterDuff.Mode.SRC_IN
                            )
                    requireView().findViewById<ImageView>(R.id.imageViewIrregularityType1F)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    activity!!,
                                    R.color.color_d_light
                                ), PorterDuff.Mode.SRC_IN
                            )
                }
            }
            else -> debug("The Irregularity type isn't supported")
        }
    }

    /**
     * Writes ticketDescription from resolutionType, which setIrregularityView must already have
     * assigned. There is one text for each resolution and a without_tickets fallback.
     */
    private fun setTicketsView() {
        // Each branch writes the same view; only the string resource changes with the resolution.
        when (resolutionType) {
            ResolutionType.TYPE_A_WARNING -> {
                requireView().findViewById<TextView>(R.id.ticketDescription)
                    .text = resources.getString(R.string.ticket_warning_irregularityA)
            }
            // Chosen only for B irregularities with paid true.
            ResolutionType.TYPE_B_EXTRA_RECHARGE -> {
                requireView().findViewById<TextView>(R.id.ticketDescription)
                    .text = resources.getString(R.string.ticket_extra_charge_irregularityB)
            }
            // Chosen only for B irregularities with paid false.
            ResolutionType.TYPE_B_NOTIFICATION_EXTRA_RECHARGE -> {
                requireView().findViewById<TextView>(R.id.ticketDescription)
                    .text = resources.getString(R.string.ticket_notification_charge_irregularityB)
            }
            ResolutionType.TYPE_C_MOVE_OFF -> {
                requireView().findViewById<TextView>(R.id.ticketDescription)
                    .text = resources.getString(R.string.ticket_move_off_irregularityC)
            }
            // The D resolution reuses the irregularity_D string, so the ticket text repeats the D
            // title set above.
            ResolutionType.TYPE_D_WARNING -> {
                requireView().findViewById<TextView>(R.id.ticketDescription)
                    .text = resources.getString(R.string.irregularity_D)
            }
            else -> {
                // Any ResolutionType constant not listed above gets without_tickets.
                // setIrregularityView never assigns such a constant, but the else keeps the when
                // total.
                requireView().findViewById<TextView>(R.id.ticketDescription)
                    .text = resources.getString(R.string.without_tickets)
            }
        }
    }

    /**
     * Maps personalDataType to a sentence resource. Because this when is an expression with no
     * else, the compiler requires a branch for every PersonalDataType constant, so adding a
     * constant will not compile until a branch is added here.
     */
    private fun setPersonalDataView(): String {
        return when (personalDataType) {
            // Each branch returns the resource string directly. The result is placed in
            // personalDataDescription by onViewCreated.
            PersonalDataType.DNI -> {
                resources.getString(R.string.personal_data_using_dni)
            }
            PersonalDataType.DNIE -> {
                resources.getString(R.string.personal_data_using_dnie)
            }
            PersonalDataType.PASSPORT -> {
                resources.getString(R.string.personal_data_using_passport)
            }
            PersonalDataType.NIE -> {
                resources.getString(R.string.personal_data_using_nie)
            }
            PersonalDataType.RESIDENCE_CARD -> {
                resources.getString(R.string.personal_data_using_residence_card)
            }
            PersonalDataType.CODE_WITHOUT_IDENTITY -> {
                resources.getString(R.string.personal_data_using_without_identity)
            }
            PersonalDataType.IMMF -> {
                resources.getString(R.string.personal_data_using_immf)
            }
        }
    }


    /**
     * Captures the host as the callback target. The fragment refuses any host that does not
     * implement the interface and throws RuntimeException with the context in the message, so the
     * failure shows up at attach time rather than at the first click.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The is check smart-casts context, so the assignment needs no explicit cast.
        if (context is OnConfirmInspectionInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnConfirmInspectionInteractionListener")
        }
    }

    /**
     * Dropping the reference stops the fragment from holding the host after detach. A click or
     * dialog button handled after this point would hit listener!! and throw.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Factory that packs the values into the arguments bundle, because the framework restores a
     * fragment's arguments when it recreates the fragment while plain fields would be lost.
     */
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param irregularityType Name of the irregularity type.
         * @param inspectionType Name of the inspection type.
         * @param personalDataType Name of the personal data type.
         * @param penalty Penalty amount.
         * @param paid Boolean variable representing whether the penalty has been paid or not.
         * @param observations Observation recorded by the inspector for the current resolution.
         * @param timestamp Inspection date and time.
         * @return A new instance of fragment ConfirmInspectionFragment.
         */
        @JvmStatic
        fun newInstance(
            irregularityType: String,
            inspectionType: String,
            personalDataType: String?,
            penalty: Double,
            paid: Boolean,
            observations: String?,
            timestamp: Long
        ) =
            ConfirmInspectionFragment().apply {
                // Every key written here is read back in onCreate. The strings for the three types
                // must be exact enum constant names, for example the name of one of the
                // IrregularityType constants handled in setIrregularityView.
                arguments = Bundle().apply {
                    putString(ARG_PARAM_IRREGULARITY_TYPE, irregularityType)
                    putString(ARG_PARAM_INSPECTION_TYPE, inspectionType)
                    // A null personalDataType is stored as null and later fails at onCreate's !!,
                    // so this nullable parameter still needs a value.
                    putString(ARG_PARAM_PERSONAL_DATA_TYPE, personalDataType)
                    putDouble(ARG_PARAM_PENALTY, penalty)
                    putBoolean(ARG_PARAM_PAID, paid)
                    // A null observations value is allowed and makes the screen show the
                    // without_comments text.
                    putString(ARG_PARAM_OBSERVATIONS, observations)
                    // Stored as a long in milliseconds and formatted by setIrregularityView with
                    // the device locale and time zone.
                    putLong(ARG_PARAM_INSPECTION_TIMESTAMP, timestamp)
                }
            }
    }

    /**
     * Shows or updates a blocking progress dialog with the host's message. With finished false it
     * shows a spinner and no buttons. With finished and result true it shows a green check and the
     * positive button, which sends checkedInspection. With finished true and result false it shows
     * an alert image and the negative button. Each call rebuilds the dialog from scratch, so the
     * host calls it again to move between states.
     */
    fun showBackgroundTaskDialog(
        info: String,
        finished: Boolean = false,
        result: Boolean = true
    ) {
        // Re-enables the accept button that its click handler disabled, on every call including
        // the in-progress one. requireView throws if the fragment's view no longer exists.
        requireView().findViewById<FloatingActionButton>(R.id.acceptPenaltyButton).isEnabled = true
        // Dismisses whichever dialog is current, including a confirmation dialog, so a new state
        // replaces the old one instead of stacking on top of it.
        dialog?.dismiss()
        dialog = null
        // Inflated with a null parent because the dialog, not the fragment's layout, will host
        // this view.
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_background_task, null)
        // Builder configuration; the dialog is created only after all options are set.
        val builder = AlertDialog.Builder(activity).apply {
            setView(dialogLayout)
            setTitle(resources.getString(R.string.title_inspection))
            setIcon(R.mipmap.ic_launcher)
            // Not cancelable, so the back button and taps outside cannot close it. Only a visible
            // button, or a later call that dismisses it, ends the dialog.
            setCancelable(false)
            // The positive button sends checkedInspection to the host and then closes this dialog.
            // The field still refers to it, and the next dismiss call on it is harmless.
            setPositiveButton(R.string.accept) { dialog, _ ->
                listener!!.checkedInspection()
                dialog.dismiss()
            }
            // The negative button gets a literal label instead of a string resource and delegates
            // to DismissDialogListener.
            setNegativeButton("Entendido", DismissDialogListener)
        }
        // AlertDialog creates its buttons only when shown, and getButton returns null before that,
        // so show must come before the visibility changes below.
        dialog = builder.create()
        dialog!!.show()
        // Both buttons start invisible; the finished branch below reveals exactly one of them.
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).visibility = View.INVISIBLE
        dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).visibility = View.INVISIBLE
        // In-progress look: the spinner is visible and the result image is hidden, with the host's
        // text shown beneath.
        dialog!!.findViewById<ProgressBar>(R.id.progressBarBackgroundTask).visibility =
            View.VISIBLE
        dialog!!.findViewById<ImageView>(R.id.imageBackgroundTask).visibility = View.INVISIBLE
        dialog!!.findViewById<TextView>(R.id.infoBackgroundTask).text = info
        // A finished state swaps the spinner for the result image. The same layout views are
        // reused for success and failure.
        if (finished) {
            dialog!!.findViewById<ProgressBar>(R.id.progressBarBackgroundTask).visibility =
                View.INVISIBLE
            dialog!!.findViewById<ImageView>(R.id.imageBackgroundTask).visibility = View.VISIBLE
            // A success shows the green check and only the positive button, so the user can only
            // confirm. A failure shows the alert image and only the negative button.
            if (result) {
                dialog!!.findViewById<ImageView>(R.id.imageBackgroundTask)
                    .setImageResource(R.drawable.check_outline_green)
                dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).visibility = View.VISIBLE
            } else {
                dialog!!.findViewById<ImageView>(R.id.imageBackgroundTask)
                    .setImageResource(R.drawable.alert)
                dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Opens a non-cancelable message dialog asking for confirmation. It is used after printing the
     * passenger ticket in the TTP plus set C case, where the accept button is hidden.
     */
    private fun showConfirmDialog() {
        // Replaces any current dialog, including a finished background-task dialog. Unlike
        // showBackgroundTaskDialog, it leaves the accept button's enabled state alone.
        dialog?.dismiss()
        // One accept button that delegates to DismissDialogListener. Because setCancelable is
        // false, that button is the only way to close the dialog.
        dialog = AlertDialog.Builder(activity)
            .setTitle(resources.getString(R.string.title_inspection))
            .setIcon(R.mipmap.ic_launcher)
            .setMessage(resources.getString(R.string.dialog_confirmation))
            .setCancelable(false)
            .setPositiveButton(R.string.accept, DismissDialogListener)
            .create()
        // Shown right after creation. The reference stays in the field so the next dialog call
        // dismisses it first.
        dialog?.show()
    }

}
