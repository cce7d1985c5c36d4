/*
 * Shows the inspector's decision on a manually checked ticket and reports it to the host activity
 * through OnManualDecisionInteractionListener. The OK button opens a progress dialog and then
 * calls inspectionOk, while the NOK button only calls inspectionNok. showBackgroundTaskDialog can
 * be called again to show the outcome, and each call replaces the dialog on screen. The host must
 * implement the listener before attaching, or onAttach throws. The listener is cleared on detach,
 * and the dialog is dismissed when the view is destroyed.
 */
package com.zaltetro.crtm.inspeccion.fragments

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zaltetro.crtm.inspeccion.R
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

/**
 * Decisión del inspector sobre un billete revisado a mano: correcto (se registra) o con irregularidad.
 */
class ManualDecisionFragment : Fragment(), AnkoLogger {

    /**
     * Set in onAttach and cleared in onDetach. The click handlers use !!, so they depend on the
     * fragment being attached when a button is pressed.
     */
    private var listener: OnManualDecisionInteractionListener? = null

    /**
     * The only dialog kept by the fragment. showBackgroundTaskDialog dismisses it before building
     * a new one, so at most one is open at a time.
     */
    private var dialog: AlertDialog? = null

    /**
     * Callbacks the host activity implements. checkedManualInspectionWithoutIrregularity is only
     * reached from the dialog's Accept button after a successful result.
     */
    interface OnManualDecisionInteractionListener {
        fun inspectionOk()
        fun inspectionNok()
        fun checkedManualInspectionWithoutIrregularity()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_manual_decision, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dialog is shown before the listener is told. Its default result=true also disables
        // this button, so a second tap cannot register the same inspection twice.
        requireView().findViewById<Button>(R.id.decisionOkButton).setOnClickListener {
            info("The manual inspection is correct")
            showBackgroundTaskDialog(resources.getString(R.string.registering_inspection))
            listener!!.inspectionOk()
        }
        // An irregularity opens no dialog and leaves the OK button as it is.
        requireView().findViewById<Button>(R.id.decisionNokButton).setOnClickListener {
            info("The manual inspection has an irregularity")
            listener!!.inspectionNok()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity is the context here, so the activity itself becomes the listener.
        if (context is OnManualDecisionInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnManualDecisionInteractionListener")
        }
    }

    override fun onDestroyView() {
        // Dismissed first, so the non-cancelable dialog does not outlive the view it was opened
        // from.
        dialog?.dismiss()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Rebuilds the dialog from scratch on every call, and needs the view to exist because of
     * requireView. For example, (text) shows a spinner with no buttons. (text, true, true) shows
     * the green check and Accept. (text, true, false) shows the alert icon and "Entendido", and
     * re-enables OK.
     */
    fun showBackgroundTaskDialog(info: String, finished: Boolean = false, result: Boolean = true) {
        // The OK button stays disabled while the task runs or after it succeeds, and is enabled
        // again only when a finished task failed, so the inspector can retry.
        requireView().findViewById<Button>(R.id.decisionOkButton).isEnabled = !result
        dialog?.dismiss()
        dialog = null
        val builder = AlertDialog.Builder(activity).apply {
            setView(layoutInflater.inflate(R.layout.dialog_background_task, null))
            setTitle(resources.getString(R.string.title_inspection))
            setIcon(R.mipmap.ic_launcher)
            // The dialog cannot be cancelled, and both buttons are hidden until a finished call.
            // An unfinished dialog therefore stays open until the next call or until
            // onDestroyView.
            setCancelable(false)
            setPositiveButton(R.string.accept) { dialog, _ ->
                listener!!.checkedManualInspectionWithoutIrregularity()
                dialog.dismiss()
            }
            setNegativeButton("Entendido") { dialog, _ -> dialog.dismiss() }
        }
        dialog = builder.create()
        // The dialog must be shown first, because its buttons and inflated view are created on
        // show. getButton and findViewById below rely on that.
        dialog!!.show()
        // Both buttons start hidden, and only a finished call reveals exactly one of them.
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).visibility = View.INVISIBLE
        dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).visibility = View.INVISIBLE
        dialog!!.findViewById<ProgressBar>(R.id.progressBarBackgroundTask).visibility = View.VISIBLE
        dialog!!.findViewById<ImageView>(R.id.imageBackgroundTask).visibility = View.INVISIBLE
        dialog!!.findViewById<TextView>(R.id.infoBackgroundTask).text = info
        // A finished call swaps the spinner for an image, and result chooses both the image and
        // the button.
        if (finished) {
            dialog!!.findViewById<ProgressBar>(R.id.progressBarBackgroundTask).visibility = View.INVISIBLE
            dialog!!.findViewById<ImageView>(R.id.imageBackgroundTask).visibility = View.VISIBLE
            if (result) {
                dialog!!.findViewById<ImageView>(R.id.imageBackgroundTask).setImageResource(R.drawable.check_outline_green)
                dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).visibility = View.VISIBLE
            } else {
                dialog!!.findViewById<ImageView>(R.id.imageBackgroundTask).setImageResource(R.drawable.alert)
                dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).visibility = View.VISIBLE
            }
        }
    }
}
