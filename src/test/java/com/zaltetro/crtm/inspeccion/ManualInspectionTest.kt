/*
 * Drives manual inspections from the TTP screen and checks what reaches the BIT service and the
 * local database. manual opens the manual-ticket screen and picks a kind of title, and ttpSerial
 * continues through the TTP type and black-list check with a given card serial. The serial
 * "04A1B2C3D4E5F6" is not black-listed and goes straight to the decision screen, where it
 * registers as OK. "04C1D2E3F4A5B6" is black-listed, goes through personal data and is registered
 * with C6. The last test stops the BIT service to make a registration fail, then starts it again
 * and sends once more.
 */
package com.zaltetro.crtm.inspeccion

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.zaltetro.crtm.inspeccion.db.MyDatabaseOpenHelper
import com.zaltetro.crtm.inspeccion.db.util.InspectionType
import com.zaltetro.crtm.inspeccion.db.util.IrregularityType
import com.zaltetro.crtm.inspeccion.db.util.TtpType
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standins.BitServiceStandIn

class ManualInspectionTest : AppTest() {

    /**
     * Reads the helper on every access through a getter, not once when the test object is created.
     */
    private val db get() = MyDatabaseOpenHelper.getInstance(CrtmApplication.instance)

    /**
     * Lists the inspections of the session currently open in the application, so it needs
     * loginAndOpenSession to have run.
     */
    private fun inspections() = db.getInspections(CrtmApplication.instance.sessionRow!!)

    /**
     * Opens the manual-ticket screen and presses [button], then waits for the fragment tagged
     * [next].
     */
    private fun manual(button: Int, next: String) {
        openTtpScreen()
        click(R.id.manualActionButton)
        settle { shown("ticketManual") }
        click(button)
        settle { shown(next) }
    }

    /**
     * Picks the TTP type [ttpType], fills in the serial with a fixed batch code and number, and
     * asks for the black-list check. It waits until the result text is shown.
     */
    private fun ttpSerial(ttpType: Int, serial: String) {
        manual(R.id.buttonTtp, "ttpType")
        click(ttpType)
        settle { shown("blackList") }
        type(R.id.serial, serial)
        type(R.id.batchCode, "2301")
        type(R.id.batchNumber, "000123")
        click(R.id.buttonBlackList)
        settle { view<TextView>(R.id.textViewBlackList).isShown }
        // Advances the main looper's clock by one second so that posts delayed after the
        // black-list result can run. Callers then wait for the screen that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun manualTtpOutOfTheBlackListIsRegisteredAsCorrect() {
        ttpSerial(R.id.ttpPersonal, "04A1B2C3D4E5F6")
        settle { shown("decisionManual") }
        click(R.id.decisionOkButton)
        settle { taskDialogText() == "La inspección ha sido enviada correctamente" }

        // Only the last recorded call is checked, which is the registration sent after the
        // decision.
        val call = BitServiceStandIn.calls().last()
        assertEquals("InspeccionManual", call.op)
        assertEquals("04A1B2C3D4E5F6", call.params["DesfireSerial"])
        // "01" is the result that the test expects for a correct inspection, as opposed to an
        // irregularity code.
        assertEquals("01", call.params["ResultadoInsp"])
        val row = inspections().single()
        assertEquals(InspectionType.TTP_MANUAL_PERSONAL, row.type)
        assertEquals(IrregularityType.OK, row.irregularity)
        assertTrue(row.sent)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { shown("inspectionTtp") }
    }

    @Test
    fun blackListedTtpIsRegisteredWithIrregularityC6() {
        ttpSerial(R.id.ttpNoPersonal, "04C1D2E3F4A5B6")
        settle { shown("personalData") }
        click(R.id.registerPersonalDataButton)
        settle { shown("commentManual") }
        click(R.id.floatingActionComment)
        settle { shown("confirmInspection") }
        click(R.id.acceptPenaltyButton)
        settle { inspections().any { it.sent } }

        val params = BitServiceStandIn.calls().last().params
        assertEquals("C6", params["ResultadoInsp"])
        assertEquals("04C1D2E3F4A5B6", params["DesfireSerial"])
        // "07" is the user-id type that this black-listed impersonal TTP is expected to be sent
        // with.
        assertEquals("07", params["UserIdType"])
        val row = inspections().single()
        assertEquals(InspectionType.TTP_MANUAL_IMPERSONAL, row.type)
        // The row's snapshot leads to the stored TTP, whose type must be impersonal.
        assertEquals(TtpType.IMPERSONAL_TTP, db.getTtp(db.getSnapshot(row.snapshot)!!.ttp)!!.type)
    }

    @Test
    fun ordinaryTicketWithAnIrregularityOfSetBAsksForThePenalty() {
        manual(R.id.buttonTicketOrdinario, "decisionManual")
        click(R.id.decisionNokButton)
        settle { shown("irregularityManual") }
        click(R.id.iB1)
        settle { shown("penaltyManual") }
        assertEquals(home.getString(R.string.penalty_euros, 80.0), text(R.id.penaltyAmount))
        // Reaching the penalty screen sends nothing, because registration only happens on
        // confirmation.
        assertTrue(BitServiceStandIn.calls().isEmpty())
    }

    @Test
    fun refusedManualRegistrationShowsTheErrorAndCanBeSentAgain() {
        manual(R.id.buttonTicketOrdinario, "decisionManual")
        // With the service stopped, the registration fails, and the OK button must stay enabled so
        // the user can retry.
        BitServiceStandIn.stop()
        click(R.id.decisionOkButton)
        settle { taskDialogText()?.startsWith("Se ha producido un error en el registro") == true }
        assertTrue(view<View>(R.id.decisionOkButton).isEnabled)
        assertFalse(inspections().any { it.sent })

        BitServiceStandIn.start(18081)
        click(R.id.decisionOkButton)
        settle { taskDialogText() == "La inspección ha sido enviada correctamente" }
        // Only one InspeccionManual is recorded, because the refused attempt never reached the
        // stopped service.
        assertEquals(listOf("InspeccionManual"), BitServiceStandIn.calls().map { it.op })
        assertEquals(InspectionType.NORMAL_TICKET, inspections().single { it.sent }.type)
    }
}
