/*
 * Runs the login screen. It prefills and formats the user field, checks both fields, and on accept
 * starts a MakeLogin task that calls the login API off the main thread. A successful login saves
 * operator, configuration and user rows in the local database. It also keeps the token, the user
 * row and, if asked, the user name on CrtmApplication.instance. If no device id is stored yet,
 * MakeRegistering runs next to get one, and the final outcome reaches the host through
 * OnLoginInteractionListener.onLogin.
 */
package com.zaltetro.crtm.inspeccion.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Switch

import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputEditText
import com.zaltetro.crtm.inspeccion.CrtmApplication
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.db.MyDatabaseOpenHelper
import com.zaltetro.crtm.inspeccion.db.registers.ConfigurationRow
import com.zaltetro.crtm.inspeccion.db.registers.OperatorRow
import com.zaltetro.crtm.inspeccion.db.registers.UserRow
import com.zaltetro.crtm.inspeccion.services.CrtmApiService
import com.zaltetro.crtm.inspeccion.services.model.LoginRequest
import com.zaltetro.crtm.inspeccion.services.model.RegisterRequest
import com.zaltetro.crtm.inspeccion.services.model.StatusCodeApiService
import com.zaltetro.crtm.inspeccion.validators.FormatFieldValidator
import com.zaltetro.crtm.inspeccion.validators.PasswordFieldValidator

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import org.jetbrains.anko.info

/**
 * Its two AsyncTask inner classes read this fragment's view and listener after the work ends, so
 * they must cope with a missing view or listener.
 */
class LoginFragment : androidx.fragment.app.Fragment(), AnkoLogger {

    /**
     * Gets true only when login succeeded and, if a device id was missing, registration succeeded
     * too; any failed step gives false.
     */
    interface OnLoginInteractionListener {
        fun onLogin(result: Boolean)
    }

    /**
     * Set in onAttach and cleared in onDetach, so listener? calls made after detaching are
     * skipped.
     */
    private var listener: OnLoginInteractionListener? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    /**
     * Nullable because they need the inflated layouts; both are created in onViewCreated before
     * the accept listener that uses them with !! can fire.
     */
    private var formatFieldValidator: FormatFieldValidator? = null
    private var passwordFieldValidator: PasswordFieldValidator? = null

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?
    ) {
        val userName = CrtmApplication.instance.userName
        // A stored name means the user asked to be remembered, so the switch starts on and the
        // name is appended to the field; with no name the switch starts off.
        userName?.let {
            requireView().findViewById<Switch>(R.id.rememberUser).isChecked = true
            requireView().findViewById<TextInputEditText>(R.id.user).text?.append(it)
        } ?: run {
            requireView().findViewById<Switch>(R.id.rememberUser).isChecked = false
        }

        formatFieldValidator = FormatFieldValidator(requireView().findViewById(R.id.user_layout))
        passwordFieldValidator = PasswordFieldValidator(requireView().findViewById(R.id.password_layout), 8)

        requireView().findViewById<Button>(R.id.accept).apply {
            setOnClickListener {
                // Both results are computed before the if, so the password validator runs even
                // when the user field fails.
                val resultUserValidation = formatFieldValidator!!.validate(requireView().findViewById<TextInputEditText>(R.id.user).text.toString())
                val resultPasswordValidation = passwordFieldValidator!!.validate(requireView().findViewById<TextInputEditText>(R.id.password).text.toString())

                if (resultUserValidation && resultPasswordValidation) {
                    info("Making a longing ...")

                    val user = requireView().findViewById<TextInputEditText>(R.id.user).text.toString()
                    val password = requireView().findViewById<TextInputEditText>(R.id.password).text.toString()
                    // The switch is read at click time, so that choice decides whether MakeLogin
                    // saves or clears the stored name.
                    val rememberUser = requireView().findViewById<Switch>(R.id.rememberUser).isChecked
                    MakeLogin(user, password, rememberUser).execute()
                } else {
                    info("There has been an error in login")
                }
            }
        }

        // Adds a '-' after the second character while typing and removes it again while deleting
        requireView().findViewById<TextInputEditText>(R.id.user).addTextChangedListener(object : TextWatcher {
            // begin holds how many characters the edit replaced and end how many it added;
            // beforeTextChanged and onTextChanged both run before afterTextChanged reads them.
            var begin = 0
            var end = 0

            override fun afterTextChanged(s: Editable?) {
                info("The text after changed is " + s)
                info("Begin " + begin + " - " + end)

                // Typing: adding "C" to "AB" gives begin 0, end 1 and length 3, so "-" goes in at
                // index 2 and the text becomes "AB-C". That insert calls this watcher again at
                // length 4, which changes nothing.
                if (begin < end) {
                    if (s?.length == 3) {
                        s?.insert(2, "-")
                    }
                } else {
                    // Deleting: removing "C" from "AB-C" gives begin 1, end 0 and "AB-" of length
                    // 3, so the dash at index 2 is dropped, leaving "AB".
                    if (s?.length == 3) {
                        s?.delete(2, 3)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                end = after
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                begin = before
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener; any other context fails here at attach time.
        if (context is OnLoginInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnLoginInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    internal inner class MakeLogin(private val user: String, private val password: String, private val rememberUser: Boolean) : AsyncTask<Unit, Unit, Boolean?>(), AnkoLogger {
        @SuppressLint("MissingPermission")
        override fun onPreExecute() {
            super.onPreExecute()
            // requireView throws without a view; the task starts only from the accept button, so
            // the view exists here.
            requireView().findViewById<ProgressBar?>(R.id.loginProgressBar)?.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Unit?): Boolean? {
            return try {
                val apiService = CrtmApiService.Factory.create()
                // The request runs here on the background thread; a response without a body is
                // treated as a failure below.
                val response = apiService.makeLogin(LoginRequest(user, password)).execute()

                if (response.body() != null) {
                    // Only the OK status code counts as success; any other status returns false
                    // before any database write.
                    if (response.body()!!.status == StatusCodeApiService.OK.code) {
                        val myDatabaseOpenHelper = MyDatabaseOpenHelper.getInstance(CrtmApplication.instance.applicationContext)

                        val tripTime = response.body()!!.maxTripTime // Tenemos que grabar ese tiempo en la base de datos
                        // Insert or update the operator result
                        var operatorRow = OperatorRow(
                                response.body()!!.idEmpresa,
                                response.body()!!.nombreEmpresa,
                                response.body()!!.aliasEmpresa,
                                response.body()!!.direccion,
                                response.body()!!.telefono,
                                response.body()!!.cif,
                                null,
                                null,
                                0,
                                response.body()!!.libre,
                                response.body()!!.leyenda,
                                response.body()!!.ccc)
                        // exist decides between update and insert, so repeated logins for the same
                        // operator do not add duplicate rows.
                        if (myDatabaseOpenHelper.exist(operatorRow)) {
                            myDatabaseOpenHelper.update(operatorRow)
                        } else {
                            myDatabaseOpenHelper.insert(operatorRow)
                        }

                        // The trip time is stored as text under the key "maxTripTime", linked to
                        // operatorRow.id, and written the same way as the operator row.
                        val configurationRow = ConfigurationRow("maxTripTime", tripTime.toString(), operatorRow.id)
                        if (myDatabaseOpenHelper.exist(configurationRow)) {
                            myDatabaseOpenHelper.update(configurationRow)
                        } else {
                            myDatabaseOpenHelper.insert(configurationRow)
                        }

                        // With the switch off, any name saved earlier is cleared, so the next
                        // login screen starts empty.
                        if (rememberUser) {
                            CrtmApplication.instance.userName = this.user
                        } else {
                            CrtmApplication.instance.userName = null
                        }
                        // The token is the first value of the Authorization header; if the header
                        // is absent the index throws and the outer catch returns false, after the
                        // rows above were already written.
                        CrtmApplication.instance.jwt = response.headers().values("Authorization")[0]
                        val userRow = myDatabaseOpenHelper.getUser(this.user) // Obtenemos el usuario desde la base de datos para ver si lo teníamos ya, y así no volverlo a insertar
                        if (userRow != null) {
                            info("The userRow exists in the database. We check if it has been updated")
                            // The stored row is written back only when the dne or inspector name
                            // from the server differs.
                            if (userRow.dne != response.body()!!.dne || userRow.name != response.body()!!.inspector) {
                                // Algún dato ha cambiado. Actualizamos el usuario
                                userRow.dne = response.body()!!.dne
                                userRow.name = response.body()!!.inspector
                                myDatabaseOpenHelper.update(userRow)
                            }
                            CrtmApplication.instance.userRow = userRow // Guardamos en la instancia de la aplicación el objeto UserRow de la base de datos
                        } else {
                            info("The userRow doesn't exist in the database")
                            val userRow = UserRow(this.user, response.body()!!.inspector, response.body()!!.dne, operatorRow.id) // Utilizamos el id que fue asignado cuando se insertó la Operator en la base de datos
                            // The row returned by addUser, not the local object, becomes the
                            // application's current user.
                            CrtmApplication.instance.userRow = myDatabaseOpenHelper.addUser(userRow) // Guardamos en la instancia de la aplicación el objeto UserRow
                        }
                        true
                    } else {
                        info("There has been an error. Wrong status")
                        false
                    }
                } else {
                    info("There has been an error. Without body")
                    false
                }
            } catch (e: Exception) {
                // Any exception from the network, parsing or database ends the task with false.
                info("There has been an error", e)
                false
            }

        }

        override fun onPostExecute(result: Boolean?) {
            // view? is used because the fragment may have lost its view while the request ran.
            view?.findViewById<ProgressBar?>(R.id.loginProgressBar)?.visibility = View.INVISIBLE
            if (result == null) {
                info("The login has been unsuccessful")
            } else {
                if (result) {
                    info("The login has been successful")

                    // Check if exists device Id
                    if (CrtmApplication.instance.deviceId == null) {
                        // With no device id stored, registration runs first and its result goes to
                        // the listener, so a failed registration reports false even after a good
                        // login.
                        MakeRegistering().execute()
                    } else {
                        listener?.onLogin(result)
                    }
                } else {
                    info("The login has been unsuccessful")
                    listener?.onLogin(result)
                }
            }
        }
    }

    internal inner class MakeRegistering : AsyncTask<Unit, Unit, Boolean?>(), AnkoLogger {
        @SuppressLint("MissingPermission")
        override fun onPreExecute() {
            super.onPreExecute()
            view?.findViewById<ProgressBar?>(R.id.loginProgressBar)?.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Unit?): Boolean? {
            // All three ids start as "unknown" and keep it for any step that is not permitted or
            // fails.
            var mobile_id = "unknown"
            var imei_slot1 = "unknown"
            var imei_slot2 = "unknown"

            try {
                // If activity is null the !! throws, and the outer catch resets all three values
                // to "unknown".
                if (ContextCompat.checkSelfPermission(activity!!, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    // You can use the api that requires the permission.
                    val telMgr = activity!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

                    // Before Android O the serial comes from the Build.SERIAL field; from O on,
                    // getSerial and the getImei calls for each slot are used.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        mobile_id = Build.SERIAL;
                    } else {
                        mobile_id = Build.getSerial()
                        // Slot 0 is read before slot 1, so if slot 0 succeeds and slot 1 throws,
                        // imei_slot1 keeps its value and imei_slot2 stays "unknown"; a null result
                        // also becomes "unknown".
                        try { // Intentamos obtener el imei, pero puede fallar
                            imei_slot1 = telMgr.getImei(0)
                            if (imei_slot1 == null) {
                                imei_slot1 = "unknown"
                            }
                            imei_slot2 = telMgr.getImei(1)
                            if (imei_slot2 == null) {
                                imei_slot2 = "unknown"
                            }
                        } catch (e : Exception){
                            // Do nothing
                        }
                    }

                } else {
                    mobile_id = "unknown"
                    imei_slot1 = "unknown"
                    imei_slot2 = "unknown"
                }
            } catch (e: Exception) {
                mobile_id = "unknown"
                imei_slot1 = "unknown"
                imei_slot2 = "unknown"
            }

            return try {
                // Register the device
                val jwt = CrtmApplication.instance.jwt!!
                if (jwt != null) {
                    val apiService = CrtmApiService.Factory.create()
                    // The request sends the token, the build properties and the collected ids; the
                    // ABI list is sent as its string form, for example "[arm64-v8a, armeabi-v7a]".
                    val response = apiService.register(jwt, RegisterRequest(
                            Build.BOARD,
                            Build.BOOTLOADER,
                            Build.BRAND,
                            Build.DEVICE,
                            Build.DISPLAY,
                            Build.FINGERPRINT,
                            Build.HARDWARE,
                            Build.HOST,
                            Build.ID,
                            Build.MANUFACTURER,
                            Build.MODEL,
                            Build.PRODUCT,
                            mobile_id,
                            Build.TYPE,
                            Build.USER,
                            imei_slot1,
                            imei_slot2,
                            Build.SUPPORTED_ABIS.asList().toString())).execute()

                    if (response.body() != null) {
                        if (response.body()!!.status == StatusCodeApiService.OK.code) {
                            // Storing dInsTerminal as deviceId makes later logins skip
                            // registration, since MakeLogin starts this task only while deviceId
                            // is null.
                            CrtmApplication.instance.deviceId = response.body()!!.dInsTerminal
                            true
                        } else {
                            info("There has been an error. Wrong status")
                            false
                        }
                    } else {
                        info("There has been an error. Without body")
                        false
                    }
                } else {
                    debug("We cannot register the device")
                    false
                }
            } catch (e: Exception) {
                info("There has been an error", e)
                false
            }
        }

        override fun onPostExecute(result: Boolean?) {
            view?.findViewById<ProgressBar?>(R.id.loginProgressBar)?.visibility = View.INVISIBLE
            if (result == null) {
                info("The login has been unsuccessful")
            } else {
                if (result) {
                    info("The registering has been successful")
                } else {
                    info("The registering has been unsuccessful")
                }
                // The registration result becomes the login outcome the host receives.
                listener?.onLogin(result)
            }
        }
    }
}
