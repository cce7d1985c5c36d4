/*
 * Tests how the concession, line and stop are chosen from API lists in spinners, kept on
 * CrtmApplication, and shown on the TTP screen. Also tests the TTP screen's dialogs for vehicle,
 * passengers and fare zone, and what happens when a choice is undone. Choosing another line
 * forgets the stop. Leaving a loading screen returns to the TTP screen. A refused token leaves the
 * concession list empty.
 */
package com.zaltetro.crtm.inspeccion

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.zaltetro.crtm.inspeccion.fragments.InspectionTtpFragment
import com.zaltetro.crtm.inspeccion.parcelables.Line
import com.zaltetro.crtm.inspeccion.parcelables.Stop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

class ConfigurationTest : AppTest() {

    /** Waits for the spinner's list from the API, checks what it offers and picks the item at [index]. */
    private fun pick(spinner: Int, index: Int): List<Any> {
        // Uses ?. because the spinner may not be on screen yet while the loading screen opens.
        settle { home.findViewById<Spinner>(spinner)?.adapter?.isEmpty == false }
        val adapter = view<Spinner>(spinner).adapter
        view<Spinner>(spinner).setSelection(index)
        return (0 until adapter.count).map { adapter.getItem(it) }
    }

    /** Types [value] into the TTP screen's dialog on show and accepts it. */
    private fun answer(value: String) {
        // The latest dialog is the one the previous click opened.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.newValue).setText(value)
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick())
        settle()
    }

    @Test
    fun ttpButtonWithNothingChosenAsksConcessionLineAndStopAndTheTtpScreenShowsThem() {
        // With nothing chosen, the TTP button starts at the concession list.
        loginAndOpenSession()
        click(R.id.ttpInspection)
        settle { shown("loadingLicense") }
        assertEquals(listOf("VCM-101", "VCM-102"), pick(R.id.licenseSpinner, 1))
        click(R.id.licenseFloatingButton)

        settle { shown("loadingLine") }
        assertEquals("VCM-102", text(R.id.selectedLicense))
        assertEquals(listOf("461", "462"), pick(R.id.lineSpinner, 1).map { (it as Line).idLinea })
        click(R.id.lineFloatingButton)

        settle { shown("loadingStop") }
        assertEquals("Madrid (Legazpi) - Getafe", text(R.id.selectedLine))
        assertEquals(listOf("41", "42", "43"), pick(R.id.stopSpinner, 1).map { (it as Stop).idParadaBit })
        click(R.id.stopFloatingButton)

        settle { shown("inspection") }
        // Concession, line and stop are stored only after the stop is confirmed.
        assertEquals("VCM-102", CrtmApplication.instance.license)
        assertEquals(Line("462", "Madrid (Legazpi) - Getafe"), CrtmApplication.instance.line)
        // The screen shows idParadaBit 42 with the name, while idParada 322 is only stored.
        assertEquals(Stop("322", "42", "Villaverde Bajo", "A"), CrtmApplication.instance.stop)
        click(R.id.ttpInspection)
        settle { shown("inspectionTtp") }
        assertEquals("VCM-102", text(R.id.license))
        assertEquals("462 - Madrid (Legazpi) - Getafe", text(R.id.line))
        assertEquals("42 - Villaverde Bajo", text(R.id.stop))
        // The fare zone shown is the stored stop's tarifa.
        assertEquals("A", text(R.id.rate))
    }

    @Test
    fun ttpScreenDialogsSetVehiclePassengersAndFareZone() {
        openTtpScreen()
        click(R.id.layoutVehicle)
        answer("4711")
        assertEquals("4711", text(R.id.vehicle))
        assertEquals("4711", CrtmApplication.instance.vehicle)

        click(R.id.layoutPassengers)
        answer("3")
        assertEquals("Viajeros: 3", text(R.id.passengerTitle))
        assertEquals(3, (fragment("inspectionTtp") as InspectionTtpFragment).mNumberPassengers)

        click(R.id.layoutRate)
        // The new fare zone is written into the stored stop, not kept on the screen.
        answer("B2")
        assertEquals("B2", text(R.id.rate))
        assertEquals("B2", CrtmApplication.instance.stop!!.tarifa)
    }

    @Test
    fun emptyVehicleUndefinesItAndAPassengerCountThatIsNoNumberKeepsTheLastOne() {
        openTtpScreen()
        click(R.id.layoutPassengers)
        answer("2")
        click(R.id.layoutPassengers)
        // Empty text is not a number, so the count stays at 2.
        answer("")
        assertEquals("Viajeros: 2", text(R.id.passengerTitle))

        click(R.id.layoutVehicle)
        // Empty text clears the vehicle to null instead of storing an empty string.
        answer("")
        assertEquals("Vehículo no definido", text(R.id.vehicle))
        assertNull(CrtmApplication.instance.vehicle)
    }

    @Test
    fun choosingAnotherLineForgetsTheStopSoTheTtpButtonAsksForTheConcessionAgain() {
        openTtpScreen()
        click(R.id.layoutLine)
        settle { shown("loadingLine") }
        pick(R.id.lineSpinner, 1)
        click(R.id.lineFloatingButton)
        settle { shown("loadingStop") }
        pick(R.id.stopSpinner, 0)
        assertEquals("652", CrtmApplication.instance.line!!.idLinea)
        assertNull(CrtmApplication.instance.stop)

        // Back twice returns to the TTP screen without a stop, and the fare-zone dialog then
        // changes nothing.
        home.onBackPressed()
        home.onBackPressed()
        settle { shown("inspectionTtp") }
        assertEquals("No definido", text(R.id.stop))
        click(R.id.layoutRate)
        answer("B2")
        assertEquals("no stop, no fare zone", "No definido", text(R.id.rate))
        home.onBackPressed()
        settle { shown("inspection") }
        // With no stop, the TTP button starts over at the concession list.
        click(R.id.ttpInspection)
        settle { shown("loadingLicense") }
    }

    @Test
    fun leavingTheConcessionOrStopListBeforeItArrivesKeepsTheTtpScreen() {
        openTtpScreen()
        // Back is pressed on each loading screen as soon as it shows, inside holdingBackground.
        for ((card, list) in listOf(R.id.layoutLicense to "loadingLicense", R.id.layoutStop to "loadingStop")) {
            holdingBackground {
                click(card)
                settle { shown(list) }
                home.onBackPressed()
                settle { shown("inspectionTtp") }
            }
        }
        // The concession chosen earlier is still shown.
        assertEquals("VCM-101", text(R.id.license))
    }

    @Test
    fun concessionListStaysEmptyWhenTheServerRefusesTheToken() {
        loginAndOpenSession()
        endToken()
        click(R.id.ttpInspection)
        // The progress bar turns invisible once loading ends, and the refused token leaves no item
        // to select.
        settle { shown("loadingLicense") && view<View>(R.id.licenseProgressBar).visibility == View.INVISIBLE }
        assertNull(view<Spinner>(R.id.licenseSpinner).selectedItem)
        // Confirming with nothing selected stays on the list and stores no concession.
        click(R.id.licenseFloatingButton)
        settle()
        assertTrue(shown("loadingLicense"))
        assertNull(CrtmApplication.instance.license)
    }
}
