/*
 * Reads a DNIe over NFC in the background and exposes its data as strings, using a retained
 * fragment that has no UI. newInstance stores the CAN and the NFC Tag from the intent in the
 * arguments. Each onAttach requires the host to implement OnAsyncReadDnieListener, reads those
 * arguments and starts a new ReadDnieAsyncTask. The task tells the listener when it starts and
 * when it ends, and fills publicData (DG1) and personalData (DG11). The getters then split those
 * two results into name, birth date and address fields.
 */
package com.zaltetro.crtm.inspeccion.fragments.headless

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.AsyncTask
import android.os.Bundle
import androidx.fragment.app.Fragment
import de.tsenger.androsmex.data.CANSpecDO
import de.tsenger.androsmex.data.CANSpecDOStore
import de.tsenger.androsmex.mrtd.DG11
import de.tsenger.androsmex.mrtd.DG1_Dnie
import de.tsenger.androsmex.mrtd.EF_COM
import es.gob.jmulticard.jse.provider.DnieKeyStore
import es.gob.jmulticard.jse.provider.DnieProvider
import es.gob.jmulticard.jse.provider.MrtdKeyStoreImpl
import java.security.Security
import java.text.SimpleDateFormat
import java.util.Locale
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

private const val ARG_PARAM_CAN = "can"
private const val ARG_PARAM_NFC_EXTRAS =
    "nfc_extras"

/**
 * A simple [Fragment] subclass.
 * Use the [ReadDnieHeadlessFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ReadDnieHeadlessFragment : Fragment(), AnkoLogger {

    /**
     * Set only by the task: it stays null until a read succeeds and EF.COM lists this data group.
     */
    var personalData: DG11? = null
        private set
    var publicData: DG1_Dnie? = null
        private set
    private var can: String? = null
    private var nfcExtras: Tag? = null
    /**
     * Replaced by a new task on every onAttach, because an AsyncTask instance can execute only
     * once.
     */
    var task = ReadDnieAsyncTask()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance and its read data when the activity is recreated; onAttach still
        // runs for each new host and starts a new read.
        retainInstance = true
    }

    fun cancel() {
        // With false, a running doInBackground is not interrupted, but AsyncTask then calls
        // onCancelled instead of onPostExecute, so the listener gets no result.
        task.cancel(false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnAsyncReadDnieListener) {
            listener = context
            // A read still running from a previous host is cancelled with interruption before the
            // new one starts.
            if (task.status == AsyncTask.Status.RUNNING) {
                task.cancel(true)
            }
            arguments?.let {
                can = it.getString(ARG_PARAM_CAN)
                nfcExtras = it.getParcelable(ARG_PARAM_NFC_EXTRAS)
            }
            task = ReadDnieAsyncTask()
            task.execute()
        } else {
            throw RuntimeException("$context must implement OnAsyncReadDnieListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Both task callbacks dereference the listener with !!, so they need the fragment attached
        // when they run.
        listener = null
    }

    private var listener: OnAsyncReadDnieListener? = null

    interface OnAsyncReadDnieListener {
        fun onPreExecuteReadDnieTask()
        fun onPostExecuteReadDnieTask(result: Boolean)
    }

    //AsyncTask subclass that handles the background work.
    inner class ReadDnieAsyncTask : AsyncTask<Void, Unit, Boolean>() {

        override fun onPreExecute() {
            super.onPreExecute()
            listener!!.onPreExecuteReadDnieTask()
        }

        override fun doInBackground(vararg params: Void?): Boolean {     // This is done on a background thread.
            var result = false
            try {
                // If the fragment is detached, activity!! throws here, and the catch below turns
                // that into a false result.
                val context: Context = activity!!
                CANSpecDOStore(context)
                CANSpecDO(can, "", "")

                System.setProperty("es.gob.jmulticard.fastmode", "true")
                val provider = DnieProvider()
                provider.setProviderTag(nfcExtras)
                provider.setProviderCan(can)
                // Position 1 gives this provider top priority in JCA lookups; if a provider with
                // the same name is already installed, the list is left unchanged.
                Security.insertProviderAt(provider, 1)
                val mrtdImpl = MrtdKeyStoreImpl()
                val mrtd = DnieKeyStore(mrtdImpl, provider, "MRTD")
                mrtd.load(null, null)
                val efCom = mrtd.getEFCOM()
                // EF.COM's tag list says which data groups the chip holds; each group is read only
                // when its tag is listed.
                if (publicDataEnabled(efCom)) {
                    publicData = mrtd.getDatagroup1()
                }
                if (personalDataEnabled(efCom)) {
                    personalData = mrtd.getDatagroup11()
                }
                info("We have read the DNIe")
                // Reached only if nothing threw, so a missing data group still counts as success
                // and leaves its property null.
                result = true
            } catch (exception: Exception) {
                info("There has been a problem reading the DNIe",exception)
            }
            return result
        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            listener!!.onPostExecuteReadDnieTask(result)
        }

        private fun publicDataEnabled(efCom: EF_COM): Boolean {
            return efCom.getTagList().contains(0x61.toByte())
        }

        private fun personalDataEnabled(efCom: EF_COM): Boolean {
            return efCom.getTagList().contains(0x6B.toByte())
        }
    }

    val identifier: String?
        get() {
            return publicData?.getOptData()
        }

    val publicName: String?
        get() {
            return publicData?.getName()
        }

    val surname: String?
        get() {
            return publicData?.getSurname()
        }

    /**
     * Converts the DG1 birth date ("dd MMM yyyy") to "dd/MM/yyyy".
     **/
    val publicBirthDate: String?
        get() {
            var result: String? = null
            // Uses the device locale, so month names must match it; for example, "05 Mar 1980"
            // under an English locale becomes "05/03/1980".
            val sdfBoe = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
            try {
                publicData?.getDateOfBirth()?.let {
                    result = sdfBoe.parse(it)?.let {
                        // The same formatter is reused after parsing: only its pattern changes for
                        // output.
                        sdfBoe.applyPattern("dd/MM/yyyy")
                        sdfBoe.format(it)
                    }
                }
            } catch (exception: Exception) {
                // A parse failure leaves result null.
                exception.printStackTrace()
            }
            return result
        }

    /**
     * The fields of the first DG11 address are separated by '<'.
     **/
    val address: String?
        get() {
            return personalData?.let {
                var address: String? = null
                it.getAddress(0)?.let {
                    // For an address "A<B<C" this yields "A"; with no '<' it yields the whole
                    // string.
                    address = it.substringBefore('<')
                }
                address
            }
        }

    val city: String?
        get() {
            return personalData?.let {
                var city: String? = null
                // If the address has no '<', substringAfter returns the whole string, so city
                // becomes the full address.
                it.getAddress(0)?.substringAfter('<')?.let { substringedAfter ->
                    city = substringedAfter.substringBefore('<')
                }
                city
            }
        }

    val province: String?
        get() {
            return personalData?.let {
                var province: String? = null
                it.getAddress(0)?.let {
                    // Takes the part after the last '<': for "A<B" both city and province are "B",
                    // and with no '<' it is the whole string.
                    province = it.substringAfterLast('<')
                }
                province
            }
        }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment ReadDnieHeadlessFragment.
         */
        @JvmStatic
        fun newInstance(can: String, intent: Intent) =
                ReadDnieHeadlessFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM_CAN, can)
                        // Stores null if the intent carries no NFC tag extra.
                        putParcelable(ARG_PARAM_NFC_EXTRAS, intent.getParcelableExtra(NfcAdapter.EXTRA_TAG))
                    }
                }
    }
}
