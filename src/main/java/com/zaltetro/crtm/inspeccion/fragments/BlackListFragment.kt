/*
 * Shows a black-list check form for a card's serial, batch code and batch number. It sends the
 * values to the BIT SDK and shows the answer that comes back in finalizeCheckListaNegra. The
 * hosting activity must implement OnBlackListInteractionListener, and the query type must arrive
 * in the arguments that newInstance builds. In SIMPLE_QUERY mode the form is cleared for the next
 * card. With any other type the result goes to the host one second later through handler, whose
 * pending posts are dropped in onDestroyView.
 */
package com.zaltetro.crtm.inspeccion.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zaltetro.bitsdk.BITInfoOperation
import com.zaltetro.bitsdk.ZaltetroBITSDK
import com.zaltetro.bitsdk.task.async.callback.CheckListaNegraCallback
import com.zaltetro.crtm.inspeccion.CrtmApplication
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.validators.RequiredLengthFieldValidator
import com.zaltetro.crtm.inspeccion.validators.RequiredLengthHexFieldValidator

import java.util.HashMap
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

/**
 * Bundle key that newInstance writes the query type under and onCreate reads it back from.
 */
internal const val ARG_TYPE_QUERY = "query"

class BlackListFragment : Fragment(), CheckListaNegraCallback, AnkoLogger {
    /**
     * Set only when arguments exist, so a fragment not built through newInstance throws on the
     * first read of type in finalizeCheckListaNegra.
     */
    private lateinit var type: String
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment; it only
     * carries the delayed listener call.
     */
    private val handler = Handler()
    /**
     * Host activity, set in onAttach and cleared in onDetach; the delayed callback dereferences it
     * with !!.
     */
    private var listener: OnBlackListInteractionListener? = null
    private lateinit var validatorSerial: RequiredLengthHexFieldValidator
    private lateinit var validatorCardOrderNumber: RequiredLengthFieldValidator
    private lateinit var validatorOrderNumber: RequiredLengthFieldValidator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // !! throws if the bundle exists but holds no query string.
            type = it.getString(ARG_TYPE_QUERY)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_black_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val textInputLayoutSerial = view.findViewById<TextInputLayout>(R.id.serialLayout)
        // The layout's counterMaxLength is passed as the length the validator requires, so the XML
        // counter and the check stay in step.
        validatorSerial = RequiredLengthHexFieldValidator(textInputLayoutSerial, textInputLayoutSerial.counterMaxLength)

        val textInputLayoutCardOrderNumber = view.findViewById<TextInputLayout>(R.id.batchCodeLayout)
        validatorCardOrderNumber = RequiredLengthFieldValidator(textInputLayoutCardOrderNumber, textInputLayoutCardOrderNumber.counterMaxLength)

        val textInputLayoutOrderNumber = view.findViewById<TextInputLayout>(R.id.batchNumberLayout)
        validatorOrderNumber = RequiredLengthFieldValidator(textInputLayoutOrderNumber, textInputLayoutOrderNumber.counterMaxLength)

        view.findViewById<Button>(R.id.buttonBlackList).apply {
            setOnClickListener {
                // All three results are computed before the test below, so every invalid field
                // shows its error at once instead of stopping at the first one.
                val isValidSerial = validatorSerial.validate("${view.findViewById<TextInputEditText>(R.id.serial).text}")
                val isValidCardOrderNumber = validatorCardOrderNumber.validate("${view.findViewById<TextInputEditText>(R.id.batchCode).text}")
                val isValidOrderNumber = validatorOrderNumber.validate("${view.findViewById<TextInputEditText>(R.id.batchNumber).text}")
                if (!isValidCardOrderNumber || !isValidOrderNumber || !isValidSerial) {
                    return@setOnClickListener
                }

                val zaltetroBitSdk = ZaltetroBITSDK.getInstance()
                // jwt!! throws if no token is stored. The arguments go batch number, batch code,
                // serial, which is the reverse of the order the form is validated in; the answer
                // arrives asynchronously in finalizeCheckListaNegra.
                zaltetroBitSdk.initCheckListaNegra(
                        CrtmApplication.instance.jwt!!,
                        "${view.findViewById<TextInputEditText>(R.id.batchNumber).text}",
                        "${view.findViewById<TextInputEditText>(R.id.batchCode).text}",
                        "${view.findViewById<TextInputEditText>(R.id.serial).text}",
                        this@BlackListFragment)

                // The bar is shown after the request starts and is hidden again at the top of the
                // callback, on success or failure.
                view.findViewById<ProgressBar>(R.id.blackListProgressBar).visibility = View.VISIBLE
            }
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnBlackListInteractionListener) {
            listener = context
        } else {
            // Failing here guarantees listener is non-null for the whole attached period.
            throw RuntimeException("$context must implement OnBlackListInteractionListener")
        }
    }

    override fun onDestroyView() {
        // Drops a pending delayed isInBlackList call so it cannot run against a destroyed view.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun finalizeCheckListaNegra(payload: HashMap<String, String>?, operation: BITInfoOperation?) {
        // The answer can arrive after the view is gone; in that case nothing is updated or
        // reported.
        if (view == null) return
        requireView().findViewById<ProgressBar>(R.id.blackListProgressBar).visibility = View.INVISIBLE
        when {
            operation?.isSuccess == true -> {
                payload?.let {
                    // STATUS is only logged; the decision rests solely on CheckLN.
                    val status = it["STATUS"]
                    val blackList = it["CheckLN"]

                    info("The Status of the $status")
                    info("The TTP is in the black list $blackList")
                    when {
                        // toBoolean is true only for "true" in any letter case, so "1" or "yes"
                        // counts as not listed; a payload without CheckLN throws here.
                        blackList!!.toBoolean() -> {
                            requireView().findViewById<ImageView>(R.id.imageViewInfo).setImageResource(R.drawable.bus_alert)
                            requireView().findViewById<TextView>(R.id.textViewBlackList).text = getString(R.string.in_the_black_list,
                                    "${requireView().findViewById<TextInputEditText>(R.id.serial).text}",
                                    "${requireView().findViewById<TextInputEditText>(R.id.batchCode).text}",
                                    "${requireView().findViewById<TextInputEditText>(R.id.batchNumber).text}"
                            )
                        }
                        else -> {
                            requireView().findViewById<ImageView>(R.id.imageViewInfo).setImageResource(R.drawable.bus_tick)
                            requireView().findViewById<TextView>(R.id.textViewBlackList).text = getString(R.string.not_in_the_black_list,
                                    "${requireView().findViewById<TextInputEditText>(R.id.serial).text}",
                                    "${requireView().findViewById<TextInputEditText>(R.id.batchCode).text}",
                                    "${requireView().findViewById<TextInputEditText>(R.id.batchNumber).text}"
                            )
                        }
                    }
                    // Image and text become visible only after a successful payload; on error they
                    // keep their previous state.
                    requireView().findViewById<ImageView>(R.id.imageViewInfo).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.textViewBlackList).visibility = View.VISIBLE
                    when {
                        // Clearing all three fields and focusing serial readies the form for the
                        // next card.
                        type == SIMPLE_QUERY -> {
                            /* Clean the TextInputEditText */
                            requireView().findViewById<TextInputEditText>(
                                    R.id.batchCode).setText("")
                            requireView().findViewById<TextInputEditText>(
                                    R.id.batchNumber).setText("")
                            requireView().findViewById<TextInputEditText>(
                                    R.id.serial).setText("")
                            requireView().findViewById<TextInputEditText>(
                                    R.id.serial).requestFocus()
                        }
                        else -> handler.postDelayed({
                            // Runs 1000 ms (TimeUnit.SECONDS.toMillis(1)) after the answer; serial
                            // is read at that moment, and this branch leaves the fields uncleared.
                            listener!!.isInBlackList(blackList.toBoolean(), "${requireView().findViewById<TextInputEditText>(R.id.serial).text}")
                        }, TimeUnit.SECONDS.toMillis(1))
                    }
                }
            }
            else -> {
                // Failures are only logged; apart from hiding the progress bar, the user gets no
                // message.
                info("We have got an error in the query of black list ${operation?.code} - ${operation?.message}")
            }
        }

    }

    /**
     * The host receives the parsed black-list flag and the serial that was checked.
     */
    interface OnBlackListInteractionListener {
        fun isInBlackList(result: Boolean, serial: String)
    }

    companion object {
        /* SIMPLE_QUERY clears the form after each check; any other type reports the result to the listener */
        const val SIMPLE_QUERY = "simple"
        /**
         * Any type other than SIMPLE_QUERY, this one included, takes the delayed listener path.
         */
        const val INSPECTION_QUERY = "inspection"

        /**
         * Builds the fragment with the type stored under ARG_TYPE_QUERY, which onCreate needs.
         */
        @JvmStatic
        fun newInstance(type: String) =
                BlackListFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_TYPE_QUERY, type)
                    }
                }
    }
}
