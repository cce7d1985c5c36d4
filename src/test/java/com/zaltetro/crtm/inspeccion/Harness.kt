package com.zaltetro.crtm.inspeccion

import android.Manifest
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.zaltetro.crtm.inspeccion.activities.HomeActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standins.BitServiceStandIn
import standins.CrtmApiStandIn

/** Runs the app under Robolectric against the stand-in servers of stubs/, as a user drives it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Set by login, so every helper that reads home needs login first.
     */
    lateinit var controller: ActivityController<HomeActivity>
    val home: HomeActivity get() = controller.get()

    @Before
    fun startServers() {
        // Started before each test and stopped after, so each test sees only its own recorded
        // calls.
        CrtmApiStandIn.start(18080)
        BitServiceStandIn.start(18081)
    }

    @After
    fun stopServers() {
        CrtmApiStandIn.stop()
        BitServiceStandIn.stop()
    }

    /** Runs the main looper and waits for the background work until [done] holds. */
    fun settle(seconds: Int = 15, done: () -> Boolean = { true }) {
        // The deadline is in ms: the 15 s default gives 15 000.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            // Each round runs the main-thread work posted so far, including results posted by
            // background tasks.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Fails the test instead of letting it hang.
            assertTrue("the screen did not settle", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Holds the app's background tasks (AsyncTask's serial executor) back while [action] runs, as a slow network
     * would, then lets them run and settles until they are all done and [until] holds.
     */
    fun holdingBackground(until: () -> Boolean = { true }, action: () -> Unit) {
        val gate = CountDownLatch(1)
        // This first task blocks the serial executor, so every task the action queues waits behind
        // it.
        AsyncTask.SERIAL_EXECUTOR.execute { gate.await() }
        try {
            action()
        } finally {
            // Released in finally, so a failing action cannot leave the executor blocked.
            gate.countDown()
        }
        settle { backgroundDone() && until() }
        // A second settle runs what the last tasks posted to the main thread.
        settle()
    }

    /** Whether the background tasks queued so far have ended (and posted their results). */
    private fun backgroundDone(): Boolean {
        val done = CountDownLatch(1)
        // The serial executor runs tasks in order, so this marker runs only after all earlier
        // ones. After 15 s it gives false.
        AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
        return done.await(15, TimeUnit.SECONDS)
    }

    fun <T : View> view(id: Int): T = home.findViewById(id)

    fun type(id: Int, text: String) = view<TextInputEditText>(id).setText(text)

    fun click(id: Int) = assertTrue(view<View>(id).performClick())

    fun text(id: Int): String = view<TextView>(id).text.toString()

    /**
     * A fragment must be resumed, not just added, so one that is leaving on back does not count.
     */
    fun shown(tag: String): Boolean = home.supportFragmentManager.findFragmentByTag(tag)?.isResumed == true

    fun fragment(tag: String): Fragment = home.supportFragmentManager.findFragmentByTag(tag)!!

    /** HomeActivity with the login form, logged in as the stand-in's inspector. */
    fun login(user: String = "230451", password: String = "Crtm2024!", remember: Boolean = false) {
        // The permissions are granted before the activity is built.
        shadowOf(CrtmApplication.instance).grantPermissions(*PERMISSIONS)
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        settle { shown("login") }
        type(R.id.user, user)
        type(R.id.password, password)
        view<android.widget.Switch>(R.id.rememberUser).isChecked = remember
        click(R.id.accept)
    }

    fun loginAndOpenSession() {
        login()
        settle { shown("inspection") }
        click(R.id.openSessionInspection)
        settle()
    }

    /** The TTP screen of an open session, with concession, line, stop and vehicle chosen as the user would. */
    fun openTtpScreen() {
        loginAndOpenSession()
        // The application fields are set directly, skipping the concession, line and stop screens.
        CrtmApplication.instance.license = "VCM-101"
        CrtmApplication.instance.line = com.zaltetro.crtm.inspeccion.parcelables.Line("651", "Madrid (Moncloa) - Majadahonda")
        CrtmApplication.instance.stop = com.zaltetro.crtm.inspeccion.parcelables.Stop("231", "11", "Moncloa (Dársena 1)", "A")
        CrtmApplication.instance.vehicle = "1234"
        click(R.id.ttpInspection)
        settle { shown("inspectionTtp") }
    }

    /** Ends the inspector's JWT on the inspection API, as when it expires or is closed elsewhere. */
    fun endToken() = assertTrue(com.zaltetro.crtm.inspeccion.services.CrtmApiService.create()
            .makeLogout(CrtmApplication.instance.jwt!!, "").execute().isSuccessful)

    /** Puts the card [tagId] of cards.json to the phone, as Android hands it to HomeActivity. */
    fun tapCard(tagId: String) = controller.newIntent(standins.Cards.tagIntent(home, tagId))

    /** The TTP screen with [passengers] set in its dialog, then the card [tagId] inspected up to its result. */
    fun inspectCard(tagId: String, passengers: Int = 1) {
        openTtpScreen()
        // One passenger is the default, so the passenger dialog is opened only for another count.
        if (passengers != 1) {
            click(R.id.layoutPassengers)
            val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
            dialog.findViewById<android.widget.EditText>(R.id.newValue).setText("$passengers")
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        }
        tapCard(tagId)
        settle { shown("inspectionResult") }
    }

    /** The text of the background-task dialog on show (inspection, lock, registration). */
    fun taskDialogText(): String? = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
            ?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.infoBackgroundTask)?.text?.toString()

    companion object {
        val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }
}
