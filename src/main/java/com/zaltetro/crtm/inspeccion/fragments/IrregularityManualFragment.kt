/*
 * Shows a grid of clickable irregularity entries and reports which one the user picked by hand to
 * the host activity. Each tap stores the matching IrregularityType in the public selected field
 * and then calls the listener's irregularitySelected, which carries no value. The host must
 * therefore read selected back from this fragment. The listener comes from the context in onAttach
 * and is cleared in onDetach, so taps are forwarded only while the fragment is attached.
 */
package com.zaltetro.crtm.inspeccion.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.db.util.IrregularityType

/**
 * A simple [Fragment] subclass.
 */
class IrregularityManualFragment : Fragment() {
    /**
     * Assigned only in onAttach from the hosting context, and null again from onDetach until the
     * next onAttach.
     */
    internal var listener: OnIrregularityManualInteractionListener? = null

    /**
     * Starts as OK until the first tap and then keeps the last tapped value. It is not written to
     * the saved-instance Bundle.
     */
    var selected: IrregularityType = IrregularityType.OK

    /**
     * Only inflates the layout; click handlers are wired in onViewCreated, once requireView can
     * return this view.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_irregularity_manual, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each handler writes selected before notifying, so the host already sees the new value
        // when irregularitySelected runs. The ids iA1 through iC7 map one to one onto the
        // IrregularityType values of the same name.
        requireView().findViewById<ConstraintLayout>(R.id.iA1).setOnClickListener {
            selected = IrregularityType.A1
            listener!!.irregularitySelected()
        }

        requireView().findViewById<ConstraintLayout>(R.id.iA2).setOnClickListener {
            selected = IrregularityType.A2
            listener!!.irregularitySelected()
        }

        requireView().findViewById<ConstraintLayout>(R.id.iA3).setOnClickListener {
            selected = IrregularityType.A3
            listener!!.irregularitySelected()
        }

        requireView().findViewById<ConstraintLayout>(R.id.iB1).setOnClickListener {
            selected = IrregularityType.B1
            listener!!.irregularitySelected()
        }

        requireView().findViewById<ConstraintLayout>(R.id.iB2).setOnClickListener {
            selected = IrregularityType.B2
            listener!!.irregularitySelected()
        }

        requireView().findViewById<ConstraintLayout>(R.id.iB3).setOnClickListener {
            selected = IrregularityType.B3
            listener!!.irregularitySelected()
        }

        requireView().findViewById<ConstraintLayout>(R.id.iB4).setOnClickListener {
            selected = IrregularityType.B4
            listener!!.irregularitySelected()
        }

        requireView().findViewById<ConstraintLayout>(R.id.iC1).setOnClickListener {
            selected = IrregularityType.C1
            listener!!.irregularitySelected()
        }

        requireView().findViewById<ConstraintLayout>(R.id.iC2).setOnClickListener {
            selected = IrregularityType.C2
            listener!!.irregularitySelected()
        }

        requireView().findViewById<ConstraintLayout>(R.id.iC3).setOnClickListener {
            selected = IrregularityType.C3
            listener!!.irregularitySelected()
        }

        requireView().findViewById<ConstraintLayout>(R.id.iC4).setOnClickListener {
            selected = IrregularityType.C4
            listener!!.irregularitySelected()
        }

        requireView().findViewById<ConstraintLayout>(R.id.iC5).setOnClickListener {
            selected = IrregularityType.C5
            listener!!.irregularitySelected()
        }

        requireView().findViewById<ConstraintLayout>(R.id.iC6).setOnClickListener {
            selected = IrregularityType.C6
            listener!!.irregularitySelected()
        }

        requireView().findViewById<ConstraintLayout>(R.id.iC7).setOnClickListener {
            selected = IrregularityType.C7
            listener!!.irregularitySelected()
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement the interface, or attaching fails with a
        // RuntimeException.
        listener = if (context is OnIrregularityManualInteractionListener) {
            context
        } else {
            throw RuntimeException("$context must implement OnTicketManualInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the field drops the reference to the activity once the fragment is detached.
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnIrregularityManualInteractionListener {
        /**
         * Passes no argument; the implementer reads selected from the fragment to learn which
         * entry was tapped.
         */
        fun irregularitySelected()
    }
}
