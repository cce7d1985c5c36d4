/*
 * Shows a comment entry screen whose button copies the typed text into a public field and then
 * tells the host activity to read it. The host must implement the nested listener interface, which
 * is captured on attach and cleared on detach.
 */
package com.zaltetro.crtm.inspeccion.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.zaltetro.crtm.inspeccion.R

/**
 * A simple [Fragment] subclass.
 */
class CommentManualFragment : Fragment() {

    /**
     * Null until the button is first pressed; afterwards holds the text as typed, or an empty
     * string if nothing was entered.
     */
    var comment: String? = null

    internal var listener: OnCommentManualInteractionListener? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_comment_manual, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<FloatingActionButton>(
                R.id.floatingActionComment
        ).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val commentEditText =
                        requireView().findViewById<TextInputEditText>(R.id.textInputEditTextComment)
                // Stored before notifying, so the host's callback reads the new value.
                comment = commentEditText.text.toString()
                listener!!.commentHasBeenSet()
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host without this interface fails at once with a RuntimeException.
        if (context is OnCommentManualInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString()
                    + " must implement OnTicketManualInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Notifica cuando se ha introducido el comentario.
     */
    interface OnCommentManualInteractionListener {
        /**
         * Called after comment is updated; the host pulls the text from that field.
         */
        fun commentHasBeenSet()
    }
}
