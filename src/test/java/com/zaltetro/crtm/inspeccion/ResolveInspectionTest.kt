/*
 * Resolves card inspections from the result screen through to their registration with the BIT
 * service. inspectCard reads an IRREGULAR or VALID card. The test then moves through the penalty,
 * personal data, comment and confirmation screens and waits for the success dialog. It checks the
 * registration parameters and the local row, which is expected to be marked sent. It also covers
 * changing the irregularity to set C, where tapping the card confirms and a second tap is refused
 * as a duplicate. A two-passenger card is resolved once for each offender.
 */
package com.zaltetro.crtm.inspeccion

import android.app.AlertDialog
import android.view.View
import android.widget.Switch
import android.widget.ImageView
import com.zaltetro.crtm.inspeccion.CardInspectionTest.Companion.IRREGULAR
import com.zaltetro.crtm.inspeccion.CardInspectionTest.Companion.VALID
import com.zaltetro.crtm.inspeccion.db.MyDatabaseOpenHelper
import com.zaltetro.crtm.inspeccion.db.util.IrregularityType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standins.BitServiceStandIn

class ResolveInspectionTest : AppTest() {

    private val db get() = MyDatabaseOpenHelper.getInstance(CrtmApplication.instance)

    private fun inspections() = db.getInspections(CrtmApplication.instance.sessionRow!!)

    /** The inspections registered with the BIT service (those that carry their result). */
    private fun registrations() = BitServiceStandIn.calls().filter { "ResultadoInsp" in it.params }

    private fun go(id: Int, next: String) {
        click(id)
        settle { shown(next) }
    }

    /**
     * Waits until the background-task dialog shows the success message.
     */
    private fun registered() = settle { taskDialogText() == "La inspección ha sido enviada correctamente" }

    private fun acceptDialog() =
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick())

    @Test
    fun anIrregularCardIsResolvedWithPenaltyPersonalDataAndCommentThenRegisteredAndMarkedSent() {
        inspectCard(IRREGULAR)
        go(R.id.acceptInspectionButton, "penaltyManual")
        assertEquals(home.getString(R.string.penalty_euros, 80.0), text(R.id.penaltyAmount))
        go(R.id.penaltyFloatingButton, "personalData")
        go(R.id.registerPersonalDataButton, "commentManual")
        type(R.id.textInputEditTextComment, "Viaja sin título")
        go(R.id.floatingActionComment, "confirmInspection")
        assertEquals(home.getString(R.string.penalty_euros, 80.0), text(R.id.penaltyDescription))
        click(R.id.acceptPenaltyButton)
        registered()

        val sent = registrations().single()
        assertEquals("Inspeccion", sent.op)
        assertEquals(listOf("B1", "00000080", "false", "Viaja sin título", "236512311234", "230451"),
                listOf("ResultadoInsp", "MultaAplicada", "MultaPagada", "Observaciones", "DSalePoint", "IdInspector")
                        .map { sent.params[it] })
        val row = inspections().single()
        assertEquals(listOf(IrregularityType.B1, 80.0, false, "Viaja sin título", true),
                listOf(row.irregularity, row.penalty, row.paid, row.comment, row.sent))
        acceptDialog()
        settle { shown("inspectionTtp") }

        tapCard(VALID)
        settle { shown("inspectionResult") }
        click(R.id.confirmInspectionButton)
        registered()
        // Only the first registration carries UserIdType, so the personal data is not carried over
        // to the next card.
        assertEquals("the next card is sent without the last offender's data", listOf(true, false),
                registrations().map { "UserIdType" in it.params })
    }

    @Test
    fun withoutIrregularityTheResultScreenRegistersAtOnce() {
        inspectCard(VALID)
        click(R.id.confirmInspectionButton)
        registered()
        assertEquals("01", registrations().single().params["ResultadoInsp"])
        assertTrue(inspections().single().sent)
        acceptDialog()
        settle { shown("inspectionTtp") }
    }

    @Test
    fun anIrregularityChangedToSetCTakesPersonalDataAndIsConfirmedByTheCardOnlyOnce() {
        inspectCard(VALID)
        go(R.id.textViewUpdateIrregularity, "irregularityManual")
        // Choosing C3 returns to the result screen with the set-C icon.
        go(R.id.iC3, "inspectionResult")
        assertEquals(R.drawable.alpha_c_circle,
                shadowOf(view<ImageView>(R.id.imageViewIrregularityType1F).drawable).createdFromResId)
        go(R.id.acceptInspectionButton, "personalData")
        go(R.id.registerPersonalDataButton, "commentManual")
        go(R.id.floatingActionComment, "confirmInspection")
        // With set C, the confirm button and its label are hidden, so only tapping the card can
        // register the inspection.
        assertFalse("the card confirms it", view<View>(R.id.acceptPenaltyButton).isShown)
        assertFalse("nor its word", view<View>(R.id.acceptPenaltyLabel).isShown)

        tapCard(VALID)
        registered()
        assertEquals(listOf("C3", "00000000"), listOf("ResultadoInsp", "MultaAplicada").map { registrations().single().params[it] })
        assertTrue(inspections().single().sent)
        // A second tap of the same card is refused with DUP, and no second row is stored.
        tapCard(VALID)
        settle { taskDialogText()?.startsWith("Se ha producido un error en el registro de la inspección, DUP") == true }
        assertEquals("STATUS=EF\nErrDescriptionOp=DUP", BitServiceStandIn.calls().last().answer)
        assertEquals(1, inspections().size)
    }

    @Test
    fun eachOffenderIsResolvedInTurnFromTheResultScreen() {
        inspectCard(IRREGULAR, passengers = 2)
        assertEquals("Infractores: 2", text(R.id.textViewNumberOffenders))
        // Each pass resolves one offender with a paid penalty. After the first, the app returns to
        // the result screen, and after the second to the TTP screen.
        for (n in 1..2) {
            go(R.id.acceptInspectionButton, "penaltyManual")
            assertEquals(home.getString(R.string.penalty_euros, 80.0), text(R.id.penaltyAmount))
            view<Switch>(R.id.penaltyPaid).isChecked = true
            go(R.id.penaltyFloatingButton, "commentManual")
            go(R.id.floatingActionComment, "confirmInspection")
            click(R.id.acceptPenaltyButton)
            registered()
            // Waits a second so the second registration gets a different IdInspeccion.
            if (n == 1) Thread.sleep(1000) // the next offender's registration is identified by another second
            acceptDialog()
            settle { shown(if (n == 1) "inspectionResult" else "inspectionTtp") }
        }
        // The first offender is registered as Inspeccion and the second as InspeccionManual.
        assertEquals(listOf("Inspeccion", "InspeccionManual"), registrations().map { it.op })
        val rows = inspections()
        assertEquals(listOf(true, true), rows.map { it.sent && it.paid })
        // Both rows share one operation counter, but each registration has its own IdInspeccion.
        assertEquals(1, rows.map { it.operationCounter }.distinct().size)
        assertEquals(2, registrations().map { it.params["IdInspeccion"] }.distinct().size)
    }
}
