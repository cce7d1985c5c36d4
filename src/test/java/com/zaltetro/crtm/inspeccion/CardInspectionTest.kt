/*
 * Tests card inspection end to end on the TTP screen. A tapped card leads to GeneraComando,
 * MuestraSaldo and Inspeccion calls, a result screen with titles and profiles, and rows for ttp,
 * snapshot, titles and profiles in the database. Other cases cover a refused card or an empty
 * token, which save nothing. An infraction from the service becomes an irregularity whose penalty
 * is split among the offenders. Checking a title's lock box and tapping the same card again locks
 * it, and doing so once more unlocks it. The three card tags in the companion are also used by
 * BitSdkTest.
 */
package com.zaltetro.crtm.inspeccion

import android.app.AlertDialog
import android.database.DatabaseUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zaltetro.crtm.inspeccion.db.MyDatabaseOpenHelper
import com.zaltetro.crtm.inspeccion.db.schema.TtpTable
import com.zaltetro.crtm.inspeccion.db.util.IrregularityType
import com.zaltetro.crtm.inspeccion.db.util.TtpType
import com.zaltetro.crtm.inspeccion.fragments.InspectionTtpFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standins.BitServiceStandIn

class CardInspectionTest : AppTest() {

    /**
     * A getter, so each test reads the helper for the current application instance.
     */
    private val db get() = MyDatabaseOpenHelper.getInstance(CrtmApplication.instance)

    private val ttpScreen get() = fragment("inspectionTtp") as InspectionTtpFragment

    /**
     * getChildAt returns a laid-out child, so position means the row's place on screen.
     */
    private fun item(list: Int, position: Int): View = view<RecyclerView>(list).getChildAt(position)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The resource id the drawable was created from, so it can be compared with R.drawable ids.
     */
    private fun drawn(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId

    /**
     * The first title's lock box. Clicking it arms a lock or unlock, which the next card tap
     * carries out.
     */
    private fun lockOfFirstTitle() = item(R.id.titleList, 0).findViewById<CheckBox>(R.id.checkBoxLock)

    @Test
    fun aValidCardIsReadInspectedSavedAndShownWithItsTitlesAndProfiles() {
        inspectCard(VALID)
        val calls = BitServiceStandIn.calls()
        // Two GeneraComando calls come before the balance and two Inspeccion calls come after it.
        // The checks below read the first and the last of these calls.
        assertEquals(listOf("GeneraComando", "GeneraComando", "MuestraSaldo", "Inspeccion", "Inspeccion"), calls.map { it.op })
        assertEquals("236512311234", calls[0].params["tdSalePoint"])
        // The last Inspeccion call carries the passenger count, the stop's fare zone and the
        // maximum trip time.
        assertEquals(listOf("1", "A", "90"), listOf("NumeroViajeros", "ZonaTarifa", "TimeMaxTrip").map { calls[4].params[it] })

        assertEquals("Inspección realizada", taskDialogText())
        assertEquals("Sin irregularidades", text(R.id.irregularityTitle))
        assertEquals("0011000000123456", text(R.id.serialNumberTtp))
        assertEquals("31/12/2099", text(R.id.expiryDateTtp))
        val abono = item(R.id.titleList, 0)
        assertEquals("Abono Transporte Zona A", abono.text(R.id.nameTitle))
        assertEquals(listOf("01", "027", "015", "0123", "1"), listOf(R.id.operatorTitle, R.id.lineTitle, R.id.stopTitle,
                R.id.vehicleTitle, R.id.passengersTitle).map { abono.text(it) })
        assertEquals(View.VISIBLE, abono.findViewById<View>(R.id.checkBoxLock).visibility)
        val metrobus = item(R.id.titleList, 1)
        assertEquals("7", metrobus.text(R.id.numberAvailableTrips))
        assertEquals(View.GONE, metrobus.findViewById<View>(R.id.validationTitle).visibility)
        // A title that does not allow locking keeps its box invisible, matching enableLockUnlock
        // false below.
        assertEquals("no lock offered", View.INVISIBLE, metrobus.findViewById<View>(R.id.checkBoxLock).visibility)
        assertEquals(listOf("Normal", "Joven"), (0..1).map { item(R.id.profileList, it).text(R.id.nameProfile) })

        val row = ttpScreen.inspectionRow!!
        assertEquals(IrregularityType.OK, row.irregularity)
        // The second line of the service answer carries the operation counter, which is saved in
        // the inspection row.
        assertEquals("operationCounter=${row.operationCounter}", calls[4].answer.lines()[1])
        val snapshot = db.getSnapshot(row.snapshot)!!
        val ttp = db.getTtp(snapshot.ttp)!!
        assertEquals(listOf("04A1B2C3D4E5F6", TtpType.PERSONAL_TTP), listOf(ttp.serialNumber, ttp.type))
        val titles = db.getTitles(snapshot.id)
        // The second title has no validation point, so its paypoint is stored as null.
        assertEquals(listOf("010270150123", null), titles.map { it.paypoint })
        assertEquals(listOf(true, false), titles.map { it.enableLockUnlock })
        assertEquals(listOf("Normal", "Joven"), db.getProfiles(snapshot.id).map { it.name })
    }

    @Test
    fun aRefusedCardOrAMissingTokenShowsTheErrorDialogAndSavesNoCard() {
        openTtpScreen()
        tapCard(REFUSED)
        settle { taskDialogText()?.startsWith("Error") == true }
        assertEquals("Error en la inspección: 000 - Card does not respond.", taskDialogText())
        // A refused card stops after the first GeneraComando call.
        assertEquals(listOf("GeneraComando"), BitServiceStandIn.calls().map { it.op })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick())
        settle { !dialog.isShowing }

        // With an empty token the service answers A1, and the error dialog shows that code with
        // its text.
        CrtmApplication.instance.jwt = ""
        tapCard(VALID)
        settle { taskDialogText() == "Error en la inspección: A1 - Token de acceso no proporcionado" }
        assertEquals("STATUS=A1", BitServiceStandIn.calls().last().answer)
        assertTrue(shown("inspectionTtp"))
        // Neither failure leaves a TTP row.
        assertEquals(0, DatabaseUtils.queryNumEntries(db.readableDatabase, TtpTable.TABLE_NAME))
    }

    @Test
    fun theServiceInfractionGivesTheIrregularityAndItsPenaltyIsSharedByTheOffenders() {
        inspectCard(IRREGULAR, passengers = 3)
        assertTrue("sancion=240.0" in BitServiceStandIn.calls().last().answer)
        assertEquals("Infractores: 3", text(R.id.textViewNumberOffenders))
        assertEquals(R.drawable.alpha_b_circle, drawn(R.id.imageViewIrregularityType1F))
        assertEquals(R.drawable.numeric_1_circle, drawn(R.id.imageViewIrregularitySubType1F))
        val row = ttpScreen.inspectionRow!!
        // The 240.0 penalty from the service is split among the 3 offenders, giving 80.0 each.
        assertEquals(listOf(IrregularityType.B1, 3, 80.0), listOf(row.irregularity, row.offenders, row.penalty))

        // Known codes map to the same type, an unknown code such as Z9 maps to C7, and null maps
        // to OK with no penalty.
        val mapped = listOf("A2", "B4", "C6", "Z9", null).map { ttpScreen.createInspection(it, null, counter = "1") }
        assertEquals(listOf(IrregularityType.A2, IrregularityType.B4, IrregularityType.C6, IrregularityType.C7,
                IrregularityType.OK), mapped.map { it.irregularity })
        assertEquals(0.0, mapped.last().penalty, 0.0)
    }

    @Test
    fun aCheckedTitleIsLockedWithTheCardTheServiceKeepsItAndItUnlocksTheSameWay() {
        inspectCard(VALID)
        // Checking the box only arms the lock. The tap of the same card sends Bloqueo with Accion
        // LOCK.
        lockOfFirstTitle().performClick()
        tapCard(VALID)
        settle { taskDialogText() == "Proceso realizado con éxito. Se ha bloqueado el Título." }
        assertEquals("Bloqueo del título", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        val lock = BitServiceStandIn.calls().last()
        assertEquals(listOf("Bloqueo", "LOCK", "1", "STATUS=00"),
                listOf(lock.op, lock.params["Accion"], lock.params["Identificador"], lock.answer))
        assertTrue(db.getTitles(ttpScreen.inspectionRow!!.snapshot!!)[0].lock)

        // Inspecting the card again shows the lock read back from the card as T1BLK=true, which
        // pre-checks the box. Unchecking it and tapping again sends UNLOCK.
        home.onBackPressed()
        settle { shown("inspectionTtp") }
        tapCard(VALID)
        settle { shown("inspectionResult") }
        assertTrue("T1BLK=true" in BitServiceStandIn.calls().last { it.op == "MuestraSaldo" }.answer)
        assertTrue(lockOfFirstTitle().isChecked)
        lockOfFirstTitle().performClick()
        tapCard(VALID)
        settle { taskDialogText() == "Proceso realizado con éxito. Se ha desbloqueado el Título." }
        assertEquals("UNLOCK", BitServiceStandIn.calls().last().params["Accion"])
        assertFalse(db.getTitles(ttpScreen.inspectionRow!!.snapshot!!)[0].lock)
    }

    @Test
    fun aRefusedCardLeavesTheCheckedTitleUnlocked() {
        inspectCard(VALID)
        lockOfFirstTitle().performClick()
        tapCard(REFUSED)
        settle { taskDialogText()?.startsWith("Error en el bloqueo de la TTP") == true }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).isShown)
        assertFalse(db.getTitles(ttpScreen.inspectionRow!!.snapshot!!)[0].lock)
        assertTrue(BitServiceStandIn.calls().none { it.op == "Bloqueo" && it.answer == "STATUS=00" })
    }

    /**
     * Tags with different outcomes: a clean inspection, an infraction, and a card that does not
     * respond.
     */
    companion object {
        const val VALID = "04A1B2C3D4E5F6"
        const val IRREGULAR = "04B7C8D9E0F1A2"
        const val REFUSED = "04FFFFFFFFFFFF"
    }
}
