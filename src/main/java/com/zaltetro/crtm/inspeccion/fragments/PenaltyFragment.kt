/*
 * Shows the penalty amount passed in its arguments and lets the user set two switches, paid and
 * vending. When the floating button is pressed, the switch states are copied into the public paid
 * and vending fields and the host is told through penaltyHasBeenSet, so the host should read those
 * fields after that call. The host activity must implement OnPenaltyInteractionListener.
 */
package com.zaltetro.crtm.inspeccion.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zaltetro.crtm.inspeccion.R
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

/**
 * Recargo de una irregularidad de tipo B: si se abona en el acto y si se paga en la venta a bordo.
 */
class PenaltyFragment : Fragment(), AnkoLogger {

    /**
     * Read from the arguments in onCreate; it stays 0.0 when no arguments were given.
     */
    private var penalty: Double = 0.0
    var paid: Boolean = false
    var vending: Boolean = false

    private var listener: OnPenaltyInteractionListener? = null

    interface OnPenaltyInteractionListener {
        fun penaltyHasBeenSet()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Uses the same "penalty" key that newInstance writes.
            penalty = it.getDouble("penalty")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_penalty, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.penaltyAmount).text = getString(R.string.penalty_euros, penalty)
        requireView().findViewById<FloatingActionButton>(R.id.penaltyFloatingButton).setOnClickListener {
            // The switch states are copied only on click, so before the first click both fields
            // stay false.
            paid = requireView().findViewById<Switch>(R.id.penaltyPaid).isChecked
            vending = requireView().findViewById<Switch>(R.id.penaltyVending).isChecked
            info("Penalty $penalty paid $paid vending $vending")
            listener!!.penaltyHasBeenSet()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws unless the host implements the listener; onDetach clears it again.
        if (context is OnPenaltyInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnPenaltyInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {
        /**
         * Puts the amount in the arguments Bundle rather than a field, since the fragment manager
         * restores arguments when the fragment is recreated.
         */
        @JvmStatic
        fun newInstance(penalty: Double) =
            PenaltyFragment().apply {
                arguments = Bundle().apply {
                    putDouble("penalty", penalty)
                }
            }
    }
}
