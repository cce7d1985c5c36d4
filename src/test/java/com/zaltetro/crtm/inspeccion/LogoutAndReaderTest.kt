/*
 * Tests leaving the app from the drawer's exit item and scanning an infraction barcode through
 * ReaderActivity. The exit tests follow the inspector's JWT in CrtmApiStandIn.liveTokens and check
 * whether HomeActivity finishes. When the token is still live, exit ends it on the server and
 * closes home. When it is already ended, home stays open. Before any login, exit closes at once
 * without a logout fragment. The scan tests press the reader's scan button, capture the zxing
 * request it starts, and feed back a result or a cancellation to see what the infraction field and
 * toast show.
 */
package com.zaltetro.crtm.inspeccion

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.view.View
import android.widget.EditText
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.google.zxing.client.android.Intents
import com.google.zxing.integration.android.IntentIntegrator
import com.journeyapps.barcodescanner.CaptureActivity
import com.zaltetro.crtm.inspeccion.activities.HomeActivity
import com.zaltetro.crtm.inspeccion.activities.ReaderActivity
import com.zaltetro.crtm.inspeccion.fragments.headless.LogoutHeadlessFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standins.CrtmApiStandIn

class LogoutAndReaderTest : AppTest() {

    /**
     * Opens the drawer without animation so the menu action runs at once. performIdentifierAction
     * returns false if nav_exit is missing or unhandled, which fails the test.
     */
    private fun exit() {
        view<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        assertTrue(view<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_exit, 0))
    }

    /** ReaderActivity (built from [intent] when given) after its scan button was pressed, and the scan it asked zxing for. */
    private fun scan(intent: Intent? = null): Pair<ReaderActivity, Intent> {
        // A null intent builds the activity with its default launch intent, so the cancel test can
        // reach the reader without going through HomeActivity.
        val reader = Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().get()
        assertTrue(reader.findViewById<View>(R.id.scanButton).performClick())
        // The scan must be started for a result with IntentIntegrator's request code. Otherwise
        // the result fed back later would not reach the reader's result handling.
        val started = shadowOf(reader).nextStartedActivityForResult
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode)
        return reader to started.intent
    }

    @Test
    fun exitFromTheDrawerEndsTheTokenOnTheServerAndClosesHome() {
        login()
        settle { shown("inspection") }
        val jwt = CrtmApplication.instance.jwt!!
        assertTrue(jwt in CrtmApiStandIn.liveTokens)
        exit()
        settle { home.isFinishing }
        assertFalse(jwt in CrtmApiStandIn.liveTokens)
    }

    @Test
    fun exitWithATokenNoLongerValidKeepsHomeOpenAndExitBeforeLoginClosesAtOnce() {
        login()
        settle { shown("inspection") }
        // Ends the token on the server first, so the exit's logout call is refused.
        endToken()
        exit()
        // Waits for the retained logout task to finish rather than for a screen change, because in
        // this case no screen change is expected.
        settle { (home.supportFragmentManager.findFragmentByTag("logout") as LogoutHeadlessFragment?)
                ?.task?.status == AsyncTask.Status.FINISHED }
        assertFalse(home.isFinishing)
        assertTrue(shown("inspection"))

        // Tears down the logged-in activity and builds a fresh one that only shows the login form,
        // so no JWT is held yet.
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        settle { shown("login") }
        exit()
        assertTrue(home.isFinishing)
        // Before login, exit finishes home directly and never adds the "logout" fragment.
        assertNull(home.supportFragmentManager.findFragmentByTag("logout"))
    }

    @Test
    fun scanningABarcodeFromTheDrawerFillsTheInfractionField() {
        login()
        settle { shown("inspection") }
        view<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        val menu = view<NavigationView>(R.id.nav_view).menu
        assertTrue(menu.findItem(R.id.nav_reader).isVisible && menu.performIdentifierAction(R.id.nav_reader, 0))
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, opened.component!!.className)

        val (reader, scan) = scan(opened)
        assertEquals(CaptureActivity::class.java.name, scan.component!!.className)
        assertEquals(Intents.Scan.ACTION, scan.action)
        // The formats extra is a comma-separated list whose order is not fixed, so it is compared
        // as a set with zxing's one-dimensional code types.
        assertEquals(IntentIntegrator.ONE_D_CODE_TYPES.toSet(), scan.getStringExtra(Intents.Scan.FORMATS)!!.split(",").toSet())

        shadowOf(reader).receiveResult(scan, Activity.RESULT_OK,
                Intent().putExtra(Intents.Scan.RESULT, "1001170000060").putExtra(Intents.Scan.RESULT_FORMAT, "EAN_13"))
        assertEquals("1001170000060", reader.findViewById<EditText>(R.id.infractionId).text.toString())
        // Only the end of the toast is checked: a space followed by the scanned code.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" 1001170000060"))
    }

    @Test
    fun cancelledScanLeavesTheInfractionFieldEmpty() {
        val (reader, scan) = scan()
        // A cancelled scan carries no data intent, so null is passed.
        shadowOf(reader).receiveResult(scan, Activity.RESULT_CANCELED, null)
        assertEquals("", reader.findViewById<EditText>(R.id.infractionId).text.toString())
        assertEquals("Escaneo cancelado", ShadowToast.getTextOfLatestToast())
    }
}
