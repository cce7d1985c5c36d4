/*
 * Covers the offender's personal-data screen reached through the manual CIR option. Choosing DNIe
 * in the document spinner asks for a CAN in a dialog. Tapping the card "08A1B2C3" then reads the
 * document, filling the fields or showing a reading error. register takes the data through the
 * comment and confirmation screens and returns the parameters of the single BIT call. A DNIe read
 * is expected to send FuenteDatos "02" and typed data "01". The document type changes the DNI
 * letter check and the UserIdType that is sent.
 */
package com.zaltetro.crtm.inspeccion

import android.app.AlertDialog
import android.widget.EditText
import android.widget.Spinner
import com.google.android.material.textfield.TextInputLayout
import com.zaltetro.crtm.inspeccion.db.MyDatabaseOpenHelper
import com.zaltetro.crtm.inspeccion.db.util.InspectionType
import com.zaltetro.crtm.inspeccion.db.util.IrregularityType
import com.zaltetro.crtm.inspeccion.fragments.PersonalDataFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import standins.BitServiceStandIn

class PersonalDataTest : AppTest() {

    private fun openPersonalData() {
        openTtpScreen()
        click(R.id.manualActionButton)
        settle { shown("ticketManual") }
        click(R.id.buttonCir)
        settle { shown("personalData") }
    }

    /**
     * Selects the spinner entry whose item equals [name]. first throws if no entry matches, which
     * fails the test.
     */
    private fun document(name: String) {
        val spinner = view<Spinner>(R.id.spinnerIdentifier)
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == name })
        settle()
    }

    /**
     * Selecting DNIe opens the CAN dialog, which is filled and accepted before the card is tapped.
     * The wait ends once the dialog text moves off the starting message, whether it ends in
     * success or in an error.
     */
    private fun readDnie(can: String) {
        document("DNIe")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.newValue).setText(can)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        tapCard("08A1B2C3")
        settle { taskDialogText() != home.getString(R.string.starting_reading_dnie) }
    }

    /**
     * Returns null when the layout has no error set.
     */
    private fun error(id: Int) = view<TextInputLayout>(id).error?.toString()

    /** Registers the data through the comment and confirmation screens; what the BIT service received. */
    private fun register(): Map<String, String> {
        click(R.id.registerPersonalDataButton)
        settle { shown("commentManual") }
        click(R.id.floatingActionComment)
        settle { shown("confirmInspection") }
        click(R.id.acceptPenaltyButton)
        settle { BitServiceStandIn.calls().isNotEmpty() }
        // single() also asserts that exactly one BIT call was made.
        return BitServiceStandIn.calls().single().params
    }

    @Test
    fun dnieReadWithItsCanFillsTheOffenderDataThatIsSent() {
        openPersonalData()
        readDnie("123456")
        assertEquals(home.getString(R.string.finishing_reading_dnie), taskDialogText())
        assertEquals(listOf("12345678Z", "JUAN", "GARCIA LOPEZ", "15/03/1985", "CALLE MAYOR 1", "MADRID", "MADRID"),
                listOf(R.id.identifier, R.id.name, R.id.surname, R.id.birthday, R.id.address, R.id.city, R.id.province).map { text(it) })

        val sent = register()
        // "0D" is the result sent for this CIR case, and the row is stored as WITHOUT_TICKET with
        // irregularity D.
        assertEquals("0D", sent["ResultadoInsp"])
        assertEquals(listOf("01", "12345678Z", "JUAN", "GARCIA LOPEZ", "15/03/1985", "CALLE MAYOR 1", "MADRID", "02"),
                listOf("UserIdType", "UserId", "UserFirstName", "UserLastName1", "UserBirthDate", "UserResidenceAddress",
                        "UserResidenceCity", "FuenteDatos").map { sent[it] })
        settle { MyDatabaseOpenHelper.getInstance(home).getInspections(CrtmApplication.instance.sessionRow!!).single().sent }
        val row = MyDatabaseOpenHelper.getInstance(home).getInspections(CrtmApplication.instance.sessionRow!!).single()
        assertEquals(InspectionType.WITHOUT_TICKET, row.type)
        assertEquals(IrregularityType.D, row.irregularity)

        // Holds background tasks back while the activity is recreated, then waits until they have
        // all run.
        holdingBackground { controller.recreate() } // the retained reader is attached again and reads once more
    }

    @Test
    fun anEmptyCanIsNoNumberAndAWrongOneShowsTheReadingErrorAndFillsNothing() {
        openPersonalData()
        document("DNIe")
        // Accepting an empty CAN closes the dialog without storing a number, which leaves can
        // null.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick())
        assertNull((fragment("personalData") as PersonalDataFragment).can)
        // Switches to DNI first so that readDnie's DNIe selection is a change and opens the CAN
        // dialog again.
        document("DNI")
        readDnie("654321")
        // A CAN that does not match ends in the reading error, and no field is filled.
        assertEquals(home.getString(R.string.error_reading_dnie), taskDialogText())
        assertEquals("", text(R.id.identifier))
        assertTrue(shown("personalData"))
    }

    @Test
    fun dniLetterNameAndDateAreCheckedAndOtherDocumentsSkipTheDniCheck() {
        openPersonalData()
        document("DNI")
        // The DNIe data above pairs 12345678 with Z, so A is rejected as the wrong letter.
        type(R.id.identifier, "12345678A")
        // 31 February does not exist, so the format is right but the date is still refused. The
        // empty name also gets the required-field error.
        type(R.id.birthday, "31/02/1985")
        click(R.id.registerPersonalDataButton)
        settle()
        assertEquals("Letra del DNI incorrecta", error(R.id.identifierLayout))
        assertEquals("Campo obligatorio", error(R.id.nameLayout))
        assertEquals("Fecha incorrecta (dd/mm/aaaa)", error(R.id.birthdayLayout))
        assertTrue(shown("personalData"))

        // The passport skips the DNI letter check, so the same identifier passes once the name and
        // a real date are given.
        document("Pasaporte")
        type(R.id.name, "Ana")
        type(R.id.surname, "Ruiz Sanz")
        type(R.id.birthday, "28/02/1985")
        val sent = register()
        // Passport data goes out with UserIdType "02" and FuenteDatos "01".
        assertEquals(listOf("02", "12345678A", "Ana", "01"), listOf("UserIdType", "UserId", "UserFirstName", "FuenteDatos").map { sent[it] })
    }
}
