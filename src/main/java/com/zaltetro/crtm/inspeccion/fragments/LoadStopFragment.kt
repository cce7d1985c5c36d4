/*
 * Lets the user pick a stop of the currently selected line and reports license, line and stop to
 * the host activity. onViewCreated starts GetStops when no stop has been chosen or when the
 * application's current line differs from the line last loaded here. Otherwise it rebuilds the
 * spinner from cached stops. GetStops receives license and line id as AsyncTask params and adds
 * the first two characters of the user name. On success it binds the stops, sorted by zero-padded
 * idParadaBit, to a StopAdapter. The floating button saves the stop in
 * CrtmApplication.instance.stop and calls selectedStop on the listener that onAttach requires.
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
import com.zaltetro.crtm.inspeccion.adapters.StopAdapter
import com.zaltetro.crtm.inspeccion.parcelables.Line
import com.zaltetro.crtm.inspeccion.parcelables.Stop
import com.zaltetro.crtm.inspeccion.services.CrtmApiService
import com.zaltetro.crtm.inspeccion.services.model.StatusCodeApiService
import com.zaltetro.crtm.inspeccion.services.model.StopsRequest
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.info

class LoadStopFragment : Fragment(), AnkoLogger {

    /**
     * Line the stops were last requested for; compared with CrtmApplication.instance.line to
     * detect that the user switched lines.
     */
    private var line: Line? = null

    private lateinit var listener: OnLoadStopInteractionListener
    /**
     * Unsorted result of the last non-empty fetch, reused when the view is recreated for the same
     * line.
     */
    lateinit var stops : List<Stop>
    var stop: Stop? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_load_stop, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Recording the line before the request lets a later recreation for the same line skip the
        // fetch once a stop has been chosen.
        if (stop == null || line != CrtmApplication.instance.line) {
            line = CrtmApplication.instance.line
            // Parameters are positional: doInBackground reads params[0] as the license and
            // params[1] as the line id.
            GetStops().execute(CrtmApplication.instance.license, CrtmApplication.instance.line!!.idLinea)
        } else {
            // padStart makes text order match numeric order for ids up to three digits: "7"
            // becomes "007" and sorts before "012", whereas unpadded "7" would sort after "12".
            val adapter = StopAdapter(this.context!!, R.layout.simple_spinner_item, stops.sortedBy { it.idParadaBit.padStart(3, '0') })
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            view?.findViewById<Spinner>(R.id.stopSpinner)?.apply {
                this.adapter = adapter
            }
        }
        val floatingButton = requireView().findViewById<FloatingActionButton>(R.id.stopFloatingButton)
        floatingButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val spinnerView = requireView().findViewById<Spinner>(R.id.stopSpinner)
                spinnerView.selectedItem?.let {
                    stop = it as Stop
                    CrtmApplication.instance.stop = stop
                    listener.selectedStop(CrtmApplication.instance.license!!, CrtmApplication.instance.line!!, stop!!)
                }
            }
        })
        // These labels show application-wide state set on earlier screens; line must already be
        // non-null here.
        requireView().findViewById<TextView>(R.id.selectedLicense).apply { text = CrtmApplication.instance.license }
        requireView().findViewById<TextView>(R.id.selectedLine).apply { text = CrtmApplication.instance.line!!.nameLinea }
        // The title comes from a formatted string resource, with line id and license as its two
        // arguments.
        requireView().findViewById<TextView>(R.id.stopTitle).apply { text = getString(R.string.loading_stop_description, CrtmApplication.instance.line!!.idLinea, CrtmApplication.instance.license) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnLoadStopInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnLoadStopInteractionListener")
        }
    }

    interface OnLoadStopInteractionListener{
        fun selectedStop(license: String, line: Line, stop: Stop)
    }

    /**
     * Takes license and line id as nullable String varargs; the progress bar is visible while the
     * request runs.
     */
    inner class GetStops : AsyncTask<String?, Void, List<Stop>?>() {

        override fun onPreExecute() {
            super.onPreExecute()
            val progressBarView = requireView().findViewById<ProgressBar>(R.id.stopProgressBar)
            progressBarView.visibility = ProgressBar.VISIBLE
        }

        override fun doInBackground(vararg params: String?): List<Stop>? {
            try {
                val apiService = CrtmApiService.create()
                val jwt = CrtmApplication.instance.jwt!!
                if (jwt != null) {
                    // The third field is at most the first two characters of the user name, or
                    // null when there is no user row or user name.
                    val request = StopsRequest(params[0]!!, params[1]!!, CrtmApplication.instance.userRow?.userName?.take(2))
                    val response = apiService.getStops(jwt, request).execute()
                    // A non-OK status is only logged and the paradas list is still returned;
                    // without a body the result is null.
                    return response.body()?.run {
                        if (this.status != StatusCodeApiService.OK.code) {
                            error("There response code shows an error ${response.body()?.status}")
                        }
                        this.paradas
                    } ?: run {
                        error("We don't have body in the response")
                        null
                    }
                }
                error("We can't make a request because we don't have JWT or company")
                return null
            } catch (e: Exception) {
                info(e.printStackTrace())
                return null
            }
        }

        override fun onPostExecute(result: List<Stop>?) {
            super.onPostExecute(result)
            // Skips all UI work if the view was destroyed while the request ran.
            if (view == null) return
            val progressBarView = requireView().findViewById<ProgressBar>(R.id.stopProgressBar)
            progressBarView?.run { progressBarView.visibility = ProgressBar.INVISIBLE }
            result?.run {
                // A context is needed to build the adapter; an empty or null result keeps the
                // previous spinner contents and the cached stops.
                if (this.isNotEmpty() && context != null) {
                    val adapter = StopAdapter(context!!, R.layout.simple_spinner_item, result.sortedBy { it.idParadaBit.padStart(3, '0') })
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    requireView().findViewById<Spinner>(R.id.stopSpinner)?.apply {
                        this.adapter = adapter
                    }
                    // The unsorted list is cached, and sorting is redone whenever an adapter is
                    // built from it.
                    stops = result
                }
            }
        }
    }
}
