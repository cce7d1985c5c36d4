/*
 * Holds one InspectionRow passed in its arguments and inflates the block layout. In onViewCreated
 * it branches on the row's irregularity set and type. Attaching requires the host to implement
 * OnFragmentInteractionListener, and the reference is released on detach.
 */
package com.zaltetro.crtm.inspeccion.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.db.registers.InspectionRow
import com.zaltetro.crtm.inspeccion.db.util.IrregularitySetType
import com.zaltetro.crtm.inspeccion.db.util.IrregularityType

internal const val ARG_PARAM_INSPECTION = "inspection"

class BlockFragment : Fragment() {
    /**
     * Filled from arguments in onCreate, so onViewCreated relies on newInstance having supplied
     * it.
     */
    private lateinit var inspectionRow: InspectionRow
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // !! throws if the bundle holds no parcelable under ARG_PARAM_INSPECTION.
            inspectionRow = it.getParcelable(ARG_PARAM_INSPECTION)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_block, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        when {
            inspectionRow.irregularity.set == IrregularitySetType.C -> {
                when(inspectionRow.irregularity){
                    IrregularityType.C3 -> {
                    }
                    else -> {
                    }
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Attaching to a host without the interface fails immediately.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onBlocking(result: Boolean)
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {

        /**
         * Stores the row as a Parcelable, so InspectionRow must implement Parcelable.
         */
        @JvmStatic
        fun newInstance(inspectionRow: InspectionRow) =
            BlockFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PARAM_INSPECTION, inspectionRow)
                }
            }
    }
}
