/*
 * UI tests of inspection sessions, built on the `AppTest` helpers. They open and close sessions
 * through the inspection screen's buttons. They store inspections straight into the database with
 * `inspect`, then read the counts, sums, map markers and summary texts the app shows. `page` reads
 * a TextView from whichever child fragment of the "inspection" fragment is resumed, which is the
 * session page on show. The current user and session live in `CrtmApplication.instance.userRow`
 * and `sessionRow`, which the tests set and read directly.
 */
package com.zaltetro.crtm.inspeccion

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.navigation.NavigationView
import com.zaltetro.crtm.inspeccion.db.MyDatabaseOpenHelper
import com.zaltetro.crtm.inspeccion.db.registers.InspectionRow
import com.zaltetro.crtm.inspeccion.db.util.InspectionType
import com.zaltetro.crtm.inspeccion.db.util.IrregularitySetType
import com.zaltetro.crtm.inspeccion.db.util.IrregularityType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SessionsTest : AppTest() {

    /**
     * The helper is looked up on each use, so `inspect` and the session queries always reach the
     * instance the app itself gets from `getInstance`.
     */
    private val db get() = MyDatabaseOpenHelper.getInstance(CrtmApplication.instance)

    /** The session page on show in the inspection screen's pager. */
    private fun page(id: Int): String = fragment("inspection").childFragmentManager.fragments
            .first { it.isResumed }.requireView().findViewById<TextView>(id).text.toString()

    /** Stores an inspection of the session as the inspection flows do. */
    private fun inspect(type: InspectionType, passengers: Int, irregularity: IrregularityType, penalty: Double = 0.0,
                        paid: Boolean = false, session: Long = CrtmApplication.instance.sessionRow!!.id,
                        at: Double = 40.43, created: Long = System.currentTimeMillis()) =
        db.insert(InspectionRow(created, at, -3.71, "VCM-101", "Madrid (Moncloa) - Majadahonda",
                "Pozuelo (Estación)", "B1", "1234", passengers,
                if (irregularity.set == IrregularitySetType.NOT_AVAILABLE) 0 else 1, type, null, irregularity, "",
                penalty, paid, false, null, true, session, null))

    /**
     * The session page says " - en curso" while a session is open and drops it once the session is
     * closed. The pager gains a page for each new session.
     */
    @Test
    fun openingAndClosingASessionShowsItInThePager() {
        login()
        settle { shown("inspection") }
        val user = CrtmApplication.instance.userRow!!
        // With `userRow` cleared, the open button must not create a session; the user is restored
        // right after.
        CrtmApplication.instance.userRow = null
        click(R.id.openSessionInspection)
        assertTrue("no user, no session", db.getSessions(user).isEmpty())
        CrtmApplication.instance.userRow = user
        click(R.id.openSessionInspection)
        settle()
        // `single()` fails unless exactly one session exists for the user.
        val opened = db.getSessions(user).single()
        assertTrue(opened.isOpen)
        assertEquals(opened.id, CrtmApplication.instance.sessionRow!!.id)
        assertTrue(page(R.id.dateInspection).endsWith(" - en curso"))
        assertEquals("0", page(R.id.numberInspections))
        assertTrue(view<View>(R.id.ttpInspection).isShown)

        // The inspection is written before closing, so the closed page must count it: 1
        // inspection, 2 passengers.
        inspect(InspectionType.TTP, 2, IrregularityType.OK)
        click(R.id.closeSessionInspection)
        settle()
        val closed = db.getSessions(user).single()
        assertNotNull(closed.closed)
        // Closing clears `sessionRow`, and the session row gets its closed time.
        assertNull(CrtmApplication.instance.sessionRow)
        assertFalse(page(R.id.dateInspection).contains("en curso"))
        assertEquals("1", page(R.id.numberInspections))
        assertEquals("2", page(R.id.numberPassengers))

        click(R.id.openSessionInspection)
        settle()
        assertEquals(2, db.getSessions(user).size)
        assertEquals(2, view<ViewPager>(R.id.viewPager).adapter!!.count)
        // Index 0 of `getSessions` is the session just opened, so the list comes newest first.
        assertEquals(db.getSessions(user)[0].id, CrtmApplication.instance.sessionRow!!.id)
        assertEquals("0", page(R.id.numberInspections))
    }

    @Test
    fun sessionPageCountsPassengersByTypeIrregularitiesBySetAndHalvesPaidPenalties() {
        loginAndOpenSession()
        inspect(InspectionType.TTP, 1, IrregularityType.OK)
        inspect(InspectionType.TTP_MANUAL_PERSONAL, 2, IrregularityType.A1)
        inspect(InspectionType.TTP_MANUAL_IMPERSONAL, 1, IrregularityType.C3)
        inspect(InspectionType.TTP_MANUAL, 1, IrregularityType.B2, penalty = 80.0)
        inspect(InspectionType.NORMAL_TICKET, 3, IrregularityType.B1, penalty = 80.0, paid = true)
        inspect(InspectionType.WITHOUT_TICKET, 1, IrregularityType.D)
        inspect(InspectionType.NORMAL_TICKET, 5, IrregularityType.B1, penalty = 80.0, session = 999)
        // Pausing and resuming makes the page show rows inserted behind its back.
        controller.pause().resume()
        settle()

        assertEquals("6", page(R.id.numberInspections))
        assertEquals("9", page(R.id.numberPassengers))
        assertEquals("5", page(R.id.numberTtp))
        assertEquals("3", page(R.id.numberTickets))
        assertEquals("1", page(R.id.numberWithoutTickets))
        assertEquals("5", page(R.id.numberIrregularities))
        assertEquals(listOf("1", "2", "1", "1"), listOf(R.id.numberTypeA, R.id.numberTypeB, R.id.numberTypeC,
                R.id.numberTypeD).map { page(it) })
        assertEquals("120.00 €", page(R.id.penalties))
        assertEquals("40.00 €", page(R.id.paidPenalites))
        assertEquals("80.00 €", page(R.id.pendingPenalties))
    }

    @Test
    fun summariesOpenTheMapWithAMarkerPerInspectionAndItsPopup() {
        loginAndOpenSession()
        val first = inspect(InspectionType.TTP, 1, IrregularityType.OK, created = 1_700_000_000_000)
        val last = inspect(InspectionType.NORMAL_TICKET, 2, IrregularityType.B1, penalty = 80.0, paid = true,
                at = 40.45, created = 1_700_000_600_000)

        // The footer of the visible session page opens the "detailed" map.
        fragment("inspection").childFragmentManager.fragments.first { it.isResumed }.requireView()
                .findViewById<View>(R.id.footer).performClick()
        settle { shown("detailed") }
        var map: GoogleMap? = null
        (fragment("detailed") as SupportMapFragment).getMapAsync { map = it }
        settle { map != null }
        assertEquals(listOf(first, last), map!!.markers.map { it.tag })
        assertEquals(listOf(40.43, 40.45), map!!.markers.map { it.position.latitude })
        assertEquals(40.43, map!!.camera.target.latitude, 0.0)
        assertEquals("Pozuelo (Estación)", text(R.id.mapStop))
        assertEquals("B1", text(R.id.mapRate))
        assertEquals("40.00 €", text(R.id.mapPenalty))

        home.onBackPressed()
        settle { shown("inspection") }
        view<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        view<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_summary, 0)
        settle { shown("summary") && home.findViewById<View>(R.id.summaryInspections) != null }
        assertEquals("Inspecciones: 2", text(R.id.summaryInspections))
        // Totals: 3 passengers split into 1 TTP and 2 with a ticket. Of the irregularities, only
        // the B1 inspection counts. Penalties again show the paid 80 halved.
        assertEquals("Viajeros: 3 (TTP 1, billete 2, sin billete 0)", text(R.id.summaryPassengers))
        assertEquals("Irregularidades: 1 (A 0, B 1, C 0, D 0)", text(R.id.summaryIrregularities))
        assertEquals("40.00 €", text(R.id.summaryPenalties))
        // With both location permissions denied, the map opened from the summary must show no
        // markers.
        shadowOf(CrtmApplication.instance).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)
        click(R.id.summaryMapButton)
        settle { shown("detailed") }
        map = null
        (fragment("detailed") as SupportMapFragment).getMapAsync { map = it }
        settle { map != null }
        assertTrue("without the location the map stays empty", map!!.markers.isEmpty())
    }
}
