/*
 * Application subclass that, at process start, publishes itself through a static instance,
 * initialises the SDK singleton with the configured API URL and registers a notification channel.
 * It also acts as the app's settings store. Each setting is read and written through one private
 * preferences file. Line, Stop and BTItem values are kept as Gson JSON strings, and absent values
 * are written as null. Line and stop are linked because writing a line clears the stored stop,
 * while jwt, userRow and sessionRow live only in memory.
 */
package com.zaltetro.crtm.inspeccion

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import com.google.gson.Gson
import com.zaltetro.bitsdk.ZaltetroBITSDK
import com.zaltetro.crtm.inspeccion.db.registers.SessionRow
import com.zaltetro.crtm.inspeccion.db.registers.UserRow
import com.zaltetro.crtm.inspeccion.parcelables.BTItem
import com.zaltetro.crtm.inspeccion.parcelables.Line
import com.zaltetro.crtm.inspeccion.parcelables.Stop

class CrtmApplication : Application() {

    /**
     * Kept in memory only, so unlike the preference-backed properties below it starts as null on
     * every process launch.
     */
    var jwt: String? = null

    /**
     * Nothing in this class assigns these two, so they stay null until other code sets them, and
     * they are lost when the process ends.
     */
    var userRow: UserRow? = null
    var sessionRow: SessionRow? = null

    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else runs. Because instance is lateinit, reading it before this
        // line throws instead of returning null.
        instance = this
        ZaltetroBITSDK.getInstance().init(BuildConfig.CRTM_API_URL)
        createNotificationChannel()

    }

    /**
     * Each access reopens the preferences file and resolves the key from resources. Setting null
     * makes putString drop the key, so the getter then returns null. apply() updates memory at
     * once and writes to disk in the background.
     */
    var userName: String?
        get() {
            val sharedPref = getSharedPreferences(
                    resources.getString(R.string.app_prefs), Context.MODE_PRIVATE)
            return sharedPref.getString(resources.getString(R.string.user_name_key), null)
        }
        set(userName) {
            val sharedPref = getSharedPreferences(
                    resources.getString(R.string.app_prefs), Context.MODE_PRIVATE)
            sharedPref.edit().putString(resources.getString(R.string.user_name_key), userName).apply()
        }

    var license: String?
        get() {
            val sharedPref = getSharedPreferences(
                    resources.getString(R.string.app_prefs), Context.MODE_PRIVATE)
            return sharedPref.getString(resources.getString(R.string.license_key), null)
        }
        set(license) {
            val sharedPref = getSharedPreferences(
                    resources.getString(R.string.app_prefs), Context.MODE_PRIVATE)
            sharedPref.edit().putString(resources.getString(R.string.license_key), license).apply()
        }

    var line: Line?
        get() {
            val sharedPref = getSharedPreferences(
                    resources.getString(R.string.app_prefs), Context.MODE_PRIVATE)
            val lineValue = sharedPref
                    .getString(resources.getString(R.string.line_key), null)
            // A missing key gives null. A stored string is parsed back into a Line with Gson, so
            // text that is not valid Line JSON makes fromJson throw here.
            return if (lineValue != null) Gson().fromJson(lineValue, Line::class.java) else null
        }
        set(line) {
            val sharedPref = getSharedPreferences(
                    resources.getString(R.string.app_prefs), Context.MODE_PRIVATE)
            // The stop is erased before the new line is saved, so any line assignment, even null
            // or the same line, leaves stop returning null until a stop is set again. The two
            // edits are applied separately, not in one commit.
            sharedPref.edit().putString(resources.getString(R.string.stop_key), null).apply()
            sharedPref.edit().putString(
                    resources.getString(R.string.line_key),
                    if (line != null) Gson().toJson(line) else null
            ).apply()
        }

    var stop: Stop?
        get() {
            val sharedPref = getSharedPreferences(
                    resources.getString(R.string.app_prefs), Context.MODE_PRIVATE)
            val stopValue = sharedPref
                    .getString(resources.getString(R.string.stop_key), null) ?: return null
            return Gson().fromJson(stopValue, Stop::class.java)
        }
        set(stop) {
            val sharedPref = getSharedPreferences(
                    resources.getString(R.string.app_prefs), Context.MODE_PRIVATE)
            sharedPref.edit().putString(
                    resources.getString(R.string.stop_key),
                    if (stop == null) null else Gson().toJson(stop)
            ).apply()
        }


    var vehicle: String?
        get() {
            val sharedPref = getSharedPreferences(
                    resources.getString(R.string.app_prefs), Context.MODE_PRIVATE)
            return sharedPref.getString(resources.getString(R.string.vehicle_key), null)
        }
        set(vehicle) {
            val sharedPref = getSharedPreferences(
                    resources.getString(R.string.app_prefs), Context.MODE_PRIVATE)
            sharedPref.edit().putString(resources.getString(R.string.vehicle_key), vehicle).apply()
        }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val description = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // The channel id is CHANNEL_ID, the class's fully qualified name, so notifications
            // must be posted with that same id to land in this channel.
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = description
            channel.setShowBadge(true)

            // Register the channel with the system
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    var deviceId: String?
        get() {
            val sharedPref = getSharedPreferences(
                    resources.getString(R.string.app_prefs), Context.MODE_PRIVATE)
            return sharedPref.getString(resources.getString(R.string.device_id_key), null)
        }
        set(dInsTerminal) {
            val sharedPref = getSharedPreferences(
                    resources.getString(R.string.app_prefs), Context.MODE_PRIVATE)
            sharedPref.edit().putString(resources.getString(R.string.device_id_key), dInsTerminal).apply()
        }

    /**
     * Saves a printer into one of three slots. Before serialising, it sets attached to false on
     * the caller's own object, so a printer read back always reports attached as false. Positions
     * 1 and 2 select the first and second slots, and any other value, such as 0, 3 or -1, selects
     * the third. Passing null clears the selected slot.
     */
    fun setBtPrinter(btItem: BTItem?, position: Int) {
        val sharedPref = getSharedPreferences(
                resources.getString(R.string.app_prefs), Context.MODE_PRIVATE)
        val printerString = if (btItem == null) null else {
            btItem.attached = false
            Gson().toJson(btItem)
        }
        when (position) {
            1 -> sharedPref.edit().putString(resources.getString(R.string.first_bt_printer_key), printerString).apply()
            2 -> sharedPref.edit().putString(resources.getString(R.string.second_bt_printer_key), printerString).apply()
            else -> sharedPref.edit().putString(resources.getString(R.string.third_bt_printer_key), printerString).apply()
        }
    }

    /**
     * Uses the same slot mapping as setBtPrinter, so getBtPrinter(7) reads the key that
     * setBtPrinter(item, 3) wrote. An empty slot returns null without calling Gson.
     */
    fun getBtPrinter(position: Int): BTItem? {
        val sharedPref = getSharedPreferences(
                resources.getString(R.string.app_prefs), Context.MODE_PRIVATE)
        val printerString = when (position) {
            1 -> sharedPref.getString(resources.getString(R.string.first_bt_printer_key), null)
            2 -> sharedPref.getString(resources.getString(R.string.second_bt_printer_key), null)
            else -> sharedPref.getString(resources.getString(R.string.third_bt_printer_key), null)
        }

        return printerString?.let { Gson().fromJson(it, BTItem::class.java) }
    }

    companion object {
        /**
         * Set once per process in onCreate. The private setter stops other code from replacing it.
         */
        lateinit var instance: CrtmApplication
            private set
        val CHANNEL_ID: String = CrtmApplication::class.java.name
    }
}
