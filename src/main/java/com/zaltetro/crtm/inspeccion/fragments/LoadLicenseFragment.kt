/*
 * Lets the user pick a license from a spinner and hands the choice to the hosting activity. When
 * no license has been confirmed yet, onViewCreated starts GetLicenses. That task fetches the list
 * on a background thread from the API service, using the application-wide JWT and the operator's
 * crtmId read from the local database. On the main thread it then fills the spinner and caches the
 * list in licenses. Once a license is set, the cached list is bound again without a request. The
 * floating button stores the selection in the fragment and in CrtmApplication.instance.license,
 * then calls showConfigurationLine on the listener that onAttach demands from the host.
 */
package com.zaltetro.crtm.inspeccion.fragments

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zaltetro.crtm.inspeccion.CrtmApplication
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.db.MyDatabaseOpenHelper
import com.zaltetro.crtm.inspeccion.services.CrtmApiService
import com.zaltetro.crtm.inspeccion.services.model.LicenseRequest
import com.zaltetro.crtm.inspeccion.services.model.StatusCodeApiService
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.info

class LoadLicenseFragment : Fragment(), AnkoLogger {

    /**
     * Assigned in onAttach from the host context and used by the button handler to move to the
     * next step.
     */
    private lateinit var listener: OnLoadLicenseInteractionListener
    /**
     * Becomes non-null once the user confirms a selection; onViewCreated uses it to choose between
     * fetching and reusing licenses.
     */
    var license: String? = null
    /**
     * Filled by GetLicenses.onPostExecute, and only when the fetched list is non-empty.
     */
    private lateinit var licenses: List<String>

    override fun onCreateView(
        inflater : LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) : View? {
        return inflater.inflate(R.layout.fragment_load_license, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null license means nothing was confirmed yet, so the list is fetched; otherwise the
        // list cached by an earlier fetch is bound to the spinner again.
        if (this.license == null) {
            GetLicenses().execute()
        } else {
            val adapter = ArrayAdapter(this.context!!, android.R.layout.simple_spinner_item, this.licenses)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            view?.findViewById<Spinner>(R.id.licenseSpinner)?.apply {
                this.adapter = adapter
            }
        }
        val floatingButton = requireView().findViewById<FloatingActionButton>(R.id.licenseFloatingButton)
        floatingButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val spinnerView = requireView().findViewById<Spinner>(R.id.licenseSpinner)
                // selectedItem is null while the spinner has no items, so a tap does nothing until
                // licenses are loaded.
                spinnerView.selectedItem?.let {
                    license = it.toString()
                    CrtmApplication.instance.license = license
                    listener.showConfigurationLine()
                }
            }
        })
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Failing at attach time guarantees listener is initialized before any click handler reads
        // it.
        if (context is OnLoadLicenseInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnLoadLicenseInteractionListener")
        }
    }

    interface OnLoadLicenseInteractionListener{
        fun showConfigurationLine()
    }

    /**
     * Runs the request off the main thread, while onPreExecute and onPostExecute run on the main
     * thread and show and hide the progress bar around it.
     */
    inner class GetLicenses : AsyncTask<Unit, Void, List<String>?>() {

        override fun onPreExecute() {
            super.onPreExecute()
            val progressBarView = requireView().findViewById<ProgressBar>(R.id.licenseProgressBar)
            progressBarView.visibility = ProgressBar.VISIBLE
        }

        override fun doInBackground(vararg params: Unit): List<String>? {
            info("Getting the licenses ...")
            // The let replaces the token with a fixed mask, so only the mask reaches the log.
            info("JWT ${CrtmApplication.instance.jwt!!.let { "****" }}")
            info("Company ${CrtmApplication.instance.userRow!!.operator}")
            try {
                val apiService = CrtmApiService.create()
                val jwt = CrtmApplication.instance.jwt!!
                if (jwt != null && CrtmApplication.instance.userRow != null) {
                    // The request carries the crtmId of the operator row that the local database
                    // returns for the signed-in user's operator code.
                    val request = LicenseRequest(MyDatabaseOpenHelper.getInstance(CrtmApplication.instance.applicationContext).getOperator(CrtmApplication.instance.userRow!!.operator)!!.crtmId)
                    val response = apiService.getLicenses(jwt, request).execute()
                    // A body whose status differs from OK is only logged and its concesion list is
                    // still returned; a missing body yields null.
                    return response.body()?.run {
                        if (this.status != StatusCodeApiService.OK.code) {
                            error("There response code shows an error ${response.body()?.status}")
                        }
                        this.concesion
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

        override fun onPostExecute(result: List<String>?) {
            super.onPostExecute(result)
            // The view may have been destroyed while the request ran, and requireView would then
            // throw.
            if (view == null) return
            val progressBarView = requireView().findViewById<ProgressBar>(R.id.licenseProgressBar)
            progressBarView?.run { progressBarView.visibility = ProgressBar.INVISIBLE }
            // A null or empty result leaves the spinner and licenses untouched.
            result?.run {
                if (this.isNotEmpty()) {
                    val adapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item, this)
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    requireView().findViewById<Spinner>(R.id.licenseSpinner)?.apply {
                        this.adapter = adapter
                    }
                    licenses = result
                }
            }
        }
    }
}
