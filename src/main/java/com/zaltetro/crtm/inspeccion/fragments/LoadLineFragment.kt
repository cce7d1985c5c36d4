/*
 * Lets the user pick a line for the license currently held in CrtmApplication, then hands over to
 * the stop step. When the view is created, it either starts GetLines, which fetches the lines in
 * the background with the stored JWT and fills the spinner, or reuses the lines already fetched
 * when a line was chosen before for the same license. The floating button stores the selected Line
 * both in the fragment and in CrtmApplication, then calls showConfigurationStop on the host. The
 * host activity must implement OnLoadLineInteractionListener.
 */
package com.zaltetro.crtm.inspeccion.fragments

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zaltetro.crtm.inspeccion.CrtmApplication
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.adapters.LineAdapter
import com.zaltetro.crtm.inspeccion.parcelables.Line
import com.zaltetro.crtm.inspeccion.services.CrtmApiService
import com.zaltetro.crtm.inspeccion.services.model.LinesRequest
import com.zaltetro.crtm.inspeccion.services.model.StatusCodeApiService
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.info

class LoadLineFragment : Fragment(), AnkoLogger {

    /**
     * License whose lines were last requested; onViewCreated compares it with the current one to
     * decide whether to fetch again.
     */
    private var license: String? = null

    private lateinit var listener: OnLoadLineInteractionListener
    /**
     * Set only by a non-empty result in onPostExecute. onViewCreated reads it only after a line
     * has been chosen, which needs a filled spinner, so it is initialized by then.
     */
    lateinit var lines: List<Line>
    var line: Line? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_load_line, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fetches when no line has been picked yet or the license has changed. For example, coming
        // back to this fragment with a line already chosen for the same license rebuilds the
        // spinner from lines with no network call.
        if (line == null || license != CrtmApplication.instance.license) {
            license = CrtmApplication.instance.license
            GetLines().execute(license)
        } else {
            val adapter = LineAdapter(this.context!!, R.layout.simple_spinner_item, lines)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            view.findViewById<Spinner>(R.id.lineSpinner)?.apply {
                this.adapter = adapter
            }
        }
        val floatingButton = requireView().findViewById<FloatingActionButton>(R.id.lineFloatingButton)
        floatingButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val spinnerView = requireView().findViewById<Spinner>(R.id.lineSpinner)
                // With an empty spinner the selection is null, so the click does nothing.
                spinnerView.selectedItem?.let {
                    line = it as Line
                    CrtmApplication.instance.line = line
                    listener.showConfigurationStop()
                }
            }
        })
        requireView().findViewById<TextView>(R.id.selectedLicense).apply { text = CrtmApplication.instance.license }
        requireView().findViewById<TextView>(R.id.lineTitle).apply { text = getString(R.string.loading_line_description, CrtmApplication.instance.license) }
    }

    /**
     * Throws unless the host implements the listener, so the lateinit listener is set before any
     * click can reach it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnLoadLineInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnLoadLineInteractionListener")
        }
    }

    interface OnLoadLineInteractionListener {
        fun showConfigurationStop()
    }

    /**
     * An inner class, so it can reach the fragment's view, context and lines.
     */
    inner class GetLines : AsyncTask<String?, Void, List<Line>?>() {

        override fun onPreExecute() {
            super.onPreExecute()
            // Runs on the main thread before the request starts, so the progress bar shows while
            // the lines load.
            val progressBarView = requireView().findViewById<ProgressBar>(R.id.lineProgressBar)
            progressBarView.visibility = ProgressBar.VISIBLE
        }

        /**
         * Runs off the main thread and calls the API synchronously with execute(). Returns null
         * when there is no JWT or license, when the response has no body, or on any exception. A
         * non-OK status is only logged, and the body's lines are still returned.
         */
        override fun doInBackground(vararg params: String?): List<Line>? {
            info("Getting the lines of the license ${params[0]} ...")
            try {
                val apiService = CrtmApiService.create()
                val jwt = CrtmApplication.instance.jwt
                if (jwt != null && params[0] != null) {
                    val response = apiService.getLines(jwt, LinesRequest(params[0]!!)).execute()
                    return response.body()?.run {
                        if (this.status != StatusCodeApiService.OK.code) {
                            error("There response code shows an error ${response.body()?.status}")
                        }
                        this.lineas
                    } ?: run {
                        error("We don't have body in the response")
                        null
                    }
                }
                error("We can't make a request because we don't have JWT or license")
                return null
            } catch (e: Exception) {
                info(e.printStackTrace())
                return null
            }
        }

        override fun onPostExecute(result: List<Line>?) {
            super.onPostExecute(result)
            // The fragment may have lost its view while the request ran; in that case the result
            // is dropped.
            if (view == null) return
            requireView().findViewById<ProgressBar>(R.id.lineProgressBar).visibility = ProgressBar.INVISIBLE
            result?.run {
                // A null or empty result leaves both the spinner and lines untouched.
                if (this.isNotEmpty() && context != null) {
                    val adapter = LineAdapter(context!!, R.layout.simple_spinner_item, result)
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    requireView().findViewById<Spinner>(R.id.lineSpinner)?.apply {
                        this.adapter = adapter
                    }
                    lines = result
                }
            }
        }
    }
}
