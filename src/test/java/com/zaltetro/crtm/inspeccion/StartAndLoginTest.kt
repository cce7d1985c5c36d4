/*
 * Start-up and login tests on the `AppTest` helpers. They cover the application's setup of the SDK
 * URL and the notification channel. They follow `SplashActivity` from asking for `PERMISSIONS`,
 * through starting `LocationTrack`, to opening `HomeActivity`. They check the login form's
 * success, wrong-password and empty-field paths against the database, `CrtmApplication`'s fields
 * and the counters of `CrtmApiStandIn`.
 */
package com.zaltetro.crtm.inspeccion

import android.app.NotificationManager
import android.os.Looper
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.zaltetro.bitsdk.ZaltetroBITSDK
import com.zaltetro.crtm.inspeccion.activities.HomeActivity
import com.zaltetro.crtm.inspeccion.activities.SplashActivity
import com.zaltetro.crtm.inspeccion.db.MyDatabaseOpenHelper
import com.zaltetro.crtm.inspeccion.util.LocationTrack
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standins.CrtmApiStandIn

class StartAndLoginTest : AppTest() {

    @Test
    fun splashAsksThePermissionsThenOpensHomeWithTheLoginForm() {
        // The SDK singleton must already point at the build's API URL when the tests start.
        assertEquals(BuildConfig.CRTM_API_URL, ZaltetroBITSDK.getInstance().url)
        val channels = CrtmApplication.instance.getSystemService(NotificationManager::class.java)
        assertNotNull(channels.getNotificationChannel(CrtmApplication.CHANNEL_ID))

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val request = shadowOf(splash).lastRequestedPermission
        assertEquals(PERMISSIONS.toSet(), request.requestedPermissions.toSet())
        // Robolectric records the permission dialog as an activity started with the
        // REQUEST_PERMISSIONS action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).nextStartedActivity.action)
        // Even after 3 seconds of idling, nothing may open while the permissions are still
        // pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull("nothing opens before the permissions are granted", shadowOf(splash).nextStartedActivity)

        shadowOf(CrtmApplication.instance).grantPermissions(*PERMISSIONS)
        // An all-zero result array means every permission was granted, since PERMISSION_GRANTED is
        // 0.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(PERMISSIONS.size))
        assertEquals(LocationTrack::class.java.name, shadowOf(splash).nextStartedService.component!!.className)
        // After 2 seconds the splash has started `HomeActivity` and is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        // `HomeActivity` is built from the splash's own intent, so it starts as it would in the
        // app.
        controller = Robolectric.buildActivity(HomeActivity::class.java, next).setup()
        settle { shown("login") }
        assertTrue(view<TextView>(R.id.accept).isShown)
    }

    @Test
    fun permissionsGrantedAlreadyStartTheLocationService() {
        shadowOf(CrtmApplication.instance).grantPermissions(*PERMISSIONS)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(LocationTrack::class.java.name, shadowOf(splash).nextStartedService.component!!.className)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun loginSavesTheInspectorRegistersTheDeviceOnceAndOpensTheInspections() {
        // `remember = true` keeps `userName`. The second login, made without it, must clear that
        // name.
        login(remember = true)
        settle { shown("inspection") }

        val db = MyDatabaseOpenHelper.getInstance(CrtmApplication.instance)
        val user = db.getUser("230451")!!
        assertEquals("Lucía Fernández Ortega", user.name)
        val operator = db.getOperator(user.operator)!!
        // The login stores the operator's configuration, such as maxTripTime = 90.
        assertEquals("90", db.getConfiguration(operator, "maxTripTime")!!.value)
        assertEquals("230451", CrtmApplication.instance.userName)
        // The saved `jwt` must be one of the tokens `CrtmApiStandIn` issued.
        assertTrue(CrtmApplication.instance.jwt in CrtmApiStandIn.liveTokens)
        assertEquals("1001", CrtmApplication.instance.deviceId)
        val header = view<NavigationView>(R.id.nav_view).getHeaderView(0)
        assertEquals(user.name, header.findViewById<TextView>(R.id.nickname).text.toString())

        // The activity is destroyed before the second login, yet registration must still happen
        // only once across both logins.
        controller.pause().stop().destroy()
        login()
        settle { shown("inspection") }
        assertEquals("the device is registered once", 1, CrtmApiStandIn.registerCalls)
        assertNull("the user name is forgotten with the switch off", CrtmApplication.instance.userName)
    }

    @Test
    fun aLoginThatEndsAfterTheScreenTurnedRegistersTheDeviceWithoutTheOldForm() {
        // The recreate runs inside the block, while `holdingBackground` waits for the first device
        // registration. The recreated activity must still show the login screen.
        holdingBackground(until = { CrtmApiStandIn.registerCalls == 1 }) {
            login()
            controller.recreate()
        }
        assertTrue(shown("login"))
    }

    @Test
    fun wrongPasswordStaysOnTheLoginFormWithItsError() {
        login(password = "Incorrecta1")
        // The error only appears as a toast. The form stays, and no token is kept.
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Error durante el login", ShadowToast.getTextOfLatestToast())
        assertTrue(shown("login"))
        assertNull(CrtmApplication.instance.jwt)
    }

    @Test
    fun emptyFieldsShowTheirErrorsAndCallNothing() {
        // An empty user and a 5-character password both fail, so both layouts show an error and no
        // token is issued.
        login(user = "", password = "corta")
        settle()
        assertNotNull(view<TextInputLayout>(R.id.user_layout).error)
        assertNotNull(view<TextInputLayout>(R.id.password_layout).error)
        assertTrue(shown("login"))
        assertTrue(CrtmApiStandIn.liveTokens.isEmpty())
    }
}
