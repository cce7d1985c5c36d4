/*
 * Asks which kind of TTP is being inspected, personal or impersonal, through two tappable images.
 * Each image reports its fixed `TtpType` to the host through the listener, which is bound in
 * `onAttach` and dropped in `onDetach`.
 */
package com.zaltetro.crtm.inspeccion.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.db.util.TtpType

class TtpTypeFragment : Fragment() {

    /**
     * Implemented by the hosting context to receive the chosen type.
     */
    interface OnTtpTypeFragmentListener {
        fun onTypeSelected(ttpType: TtpType)
    }

    private var listener: OnTtpTypeFragmentListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ttp_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.ttpPersonal)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // A tap while no listener is set does nothing, instead of throwing.
                    listener?.let {
                        it.onTypeSelected(TtpType.PERSONAL_TTP)
                    }
                }

            })

        requireView().findViewById<ImageView>(R.id.ttpNoPersonal)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener?.let {
                        it.onTypeSelected(TtpType.IMPERSONAL_TTP)
                    }
                }

            })

    }

    /**
     * Hosts that do not implement the listener fail at attach time with a `RuntimeException`.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnTtpTypeFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnTtpTypeFragmentListener")
        }
    }

    /**
     * After this, taps are ignored until the fragment attaches again.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

}
