/*
 * Tests the manual black-list check reached from the manual ticket screen. A form of serial, batch
 * code and batch number sends one CheckLNManual call with the serial, shows whether the card is
 * listed, and clears the form. Invalid fields show their errors on their layouts, and nothing is
 * sent.
 */
package com.zaltetro.crtm.inspeccion

import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import standins.BitServiceStandIn

class BlackListTest : AppTest() {

    /**
     * R.id.buttonBlackList first opens the blackList screen from ticketManual. Inside the form,
     * the same id submits the check.
     */
    private fun openBlackList() {
        openTtpScreen()
        click(R.id.manualActionButton)
        settle { shown("ticketManual") }
        click(R.id.buttonBlackList)
        settle { shown("blackList") }
    }

    /**
     * The batch defaults are valid, so a call changes only the field under test.
     */
    private fun check(serial: String, batchCode: String = "2301", batchNumber: String = "000123") {
        type(R.id.serial, serial)
        type(R.id.batchCode, batchCode)
        type(R.id.batchNumber, batchNumber)
        click(R.id.buttonBlackList)
    }

    /**
     * Null when the layout shows no error.
     */
    private fun error(id: Int) = view<TextInputLayout>(id).error?.toString()

    @Test
    fun checkShowsWhetherTheCardIsInTheBlackListAndClearsTheForm() {
        openBlackList()
        check("04C1D2E3F4A5B6")
        settle { text(R.id.textViewBlackList).isNotEmpty() }
        assertEquals("La tarjeta 04C1D2E3F4A5B6 (lote 2301, nº 000123) ESTÁ en la lista negra", text(R.id.textViewBlackList))
        assertEquals(listOf("", "", ""), listOf(text(R.id.serial), text(R.id.batchCode), text(R.id.batchNumber)))
        val call = BitServiceStandIn.calls().single()
        assertEquals("CheckLNManual", call.op)
        assertEquals("04C1D2E3F4A5B6", call.params["desfireSerial"])

        // The text view still holds the previous verdict, so the wait is for text naming the new
        // serial.
        check("04A1B2C3D4E5F6")
        settle { text(R.id.textViewBlackList).contains("04A1B2C3D4E5F6") }
        assertEquals("La tarjeta 04A1B2C3D4E5F6 (lote 2301, nº 000123) no está en la lista negra", text(R.id.textViewBlackList))
        assertTrue(shown("blackList"))
    }

    @Test
    fun invalidFieldsShowTheirErrorsAndCallNothing() {
        openBlackList()
        // Three fields fail at once: a non-hex G, a 3-character batch code, and an empty batch
        // number.
        check("04C1D2E3F4A5BG", "230", "")
        settle()
        assertEquals("Valor hexadecimal incorrecto", error(R.id.serialLayout))
        assertEquals("Debe tener 4 caracteres", error(R.id.batchCodeLayout))
        assertEquals("Campo obligatorio", error(R.id.batchNumberLayout))

        // A 13-character serial fails on length. The default batch code 2301 now clears that
        // layout's error.
        check("04C1D2E3F4A5B")
        settle()
        assertEquals("Debe tener 14 caracteres", error(R.id.serialLayout))
        assertNull(error(R.id.batchCodeLayout))
        assertTrue(BitServiceStandIn.calls().isEmpty())
    }
}
