package com.zaltetro.crtm.inspeccion

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.zaltetro.crtm.inspeccion.activities.HomeActivity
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
    lateinit var controller: ActivityController<HomeActivity>
    val home: HomeActivity get() = controller.get()

    @Before
    fun startServers() {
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
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("the screen did not settle", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    fun <T : View> view(id: Int): T = home.findViewById(id)

    fun type(id: Int, text: String) = view<TextInputEditText>(id).setText(text)

    fun click(id: Int) = assertTrue(view<View>(id).performClick())

    fun text(id: Int): String = view<TextView>(id).text.toString()

    fun shown(tag: String): Boolean = home.supportFragmentManager.findFragmentByTag(tag)?.isResumed == true

    fun fragment(tag: String): Fragment = home.supportFragmentManager.findFragmentByTag(tag)!!

    /** HomeActivity with the login form, logged in as the stand-in's inspector. */
    fun login(user: String = "230451", password: String = "Crtm2024!", remember: Boolean = false) {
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

    companion object {
        val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }
}
