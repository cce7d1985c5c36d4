/*
 * Runs a logout request off the main thread inside a retained, UI-less fragment and reports its
 * progress to the hosting context. Creating the fragment starts the task at once. The host must
 * implement OnAsyncLogoutListener, which is captured on attach and cleared on detach, and it
 * receives the start, result and cancellation callbacks. The background step sends the stored JWT
 * to the API and yields true only when the response body carries the OK status code.
 */
package com.zaltetro.crtm.inspeccion.fragments.headless

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zaltetro.crtm.inspeccion.CrtmApplication
import com.zaltetro.crtm.inspeccion.services.CrtmApiService
import com.zaltetro.crtm.inspeccion.services.model.StatusCodeApiService
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class LogoutHeadlessFragment : Fragment(), AnkoLogger {

    /**
     * The task is created along with the fragment, and an AsyncTask can be executed only once, so
     * each logout needs a new fragment instance.
     */
    var task = LogoutAsyncTask()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps the running task alive across configuration changes, and
        // the listener is bound again when the new host attaches.
        this.retainInstance = true
        task.execute()
    }

    fun cancel() {
        // Passing true lets the request thread be interrupted, and onCancelled then runs instead
        // of onPostExecute.
        task.cancel(true)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnAsyncLogoutListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnAsyncLogoutListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private var listener: OnAsyncLogoutListener? = null

    interface OnAsyncLogoutListener {
        fun onPreExecuteLogoutTask()
        fun onPostExecuteLogoutTask(result: Boolean)
        fun onCancelledLogoutTask(result: Boolean)
    }

    //AsyncTask subclass that handles the background work.
    inner class LogoutAsyncTask : AsyncTask<Unit, Unit, Boolean>(), AnkoLogger {

        override fun onPreExecute() {
            super.onPreExecute()
            listener!!.onPreExecuteLogoutTask()
        }

        override fun doInBackground(vararg params: Unit): Boolean {     // This is done on a background thread.

            return try {
                val service = CrtmApiService.create()
                // Without a stored JWT no request is sent and the result is false.
                CrtmApplication.instance.jwt?.let { jwt ->
                    val response = service.makeLogout(jwt, "AJP-PAYLOAD").execute()
                    // Retrofit gives a null body for a non-successful HTTP response, and that case
                    // counts as a failed logout.
                    if (response.body() != null) {
                        if (response.body()!!.status == StatusCodeApiService.OK.code) {
                            info("The logout has been successful")
                            true
                        } else {
                            info("There response code shows an error ${response.body()!!.status}")
                            false
                        }
                    } else {
                        info("There has been an error during the logout")
                        false
                    }
                } ?: run {
                    info("The JWT doesn't exist")
                    false
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
                info("There has been an error $Unit")
                false
            }
        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            listener!!.onPostExecuteLogoutTask(result)
        }

        override fun onCancelled(result: Boolean) {
            super.onCancelled(result)
            listener!!.onCancelledLogoutTask(result)
        }

    }
}
