/*
 * Tests Bluetooth printing of inspection tickets against Robolectric's shadow adapter and devices.
 * Four paired devices, "Datecs 1" to "Datecs 4", are made, and save stores some of them in the
 * app's numbered printer slots. Robolectric gives every device the same socket until reset, so
 * socket() reads and controls the connection whichever printer the app picked. printedUntil drains
 * that socket's output into a shared buffer and decodes it as windows-1252. The tests cover
 * connecting at login, the picker when no printer connects, falling over to the next saved
 * printer, and a halved paid penalty.
 */
package com.zaltetro.crtm.inspeccion

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.view.View
import android.widget.ListView
import com.zaltetro.crtm.inspeccion.db.MyDatabaseOpenHelper
import com.zaltetro.crtm.inspeccion.parcelables.BTItem
import com.zaltetro.crtm.inspeccion.parcelables.Line
import com.zaltetro.crtm.inspeccion.parcelables.Stop
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import standins.BitServiceStandIn

class PrinterTest : AppTest() {
    private val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()
    /**
     * Made lazily, once the shadow adapter exists, with addresses ending in 01 to 04 and the names
     * the app shows.
     */
    private val printers by lazy {
        (1..4).map { n -> adapter.getRemoteDevice("00:12:6F:00:00:0$n").also { shadowOf(it).setName("Datecs $n") } }
    }
    /**
     * Keeps everything printed during the test, so a second ticket is read as the text after the
     * first.
     */
    private val printed = ByteArrayOutputStream()

    /** Robolectric hands every device the same socket until ShadowBluetoothDevice.reset() */
    private fun socket(device: BluetoothDevice = printers[0]): BluetoothSocket =
        device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

    /**
     * Stores printer [p] in slot i+1. For example, save(1, 2) puts Datecs 1 in slot 1 and Datecs 2
     * in slot 2.
     */
    private fun save(vararg n: Int) = n.forEachIndexed { i, p ->
        CrtmApplication.instance.setBtPrinter(BTItem("Datecs $p", printers[p - 1].address), i + 1)
    }

    /** What the printer got so far, once it holds [end] */
    private fun printedUntil(end: String): String {
        val sink = shadowOf(socket()).outputStreamSink
        // Moves every byte available on the sink into the buffer on each pass and stops once [end]
        // appears in the decoded text.
        settle { while (sink.available() > 0) printed.write(sink.read()); end in printed.toString("windows-1252") }
        return printed.toString("windows-1252")
    }

    /** Logged in with a session open, a manual inspection through [steps] up to its confirmation screen */
    private fun confirmManualInspection(vararg steps: Int) {
        loginAndOpenSession()
        CrtmApplication.instance.license = "VCM-101"
        CrtmApplication.instance.line = Line("651", "Madrid (Moncloa) - Majadahonda")
        CrtmApplication.instance.stop = Stop("231", "11", "Moncloa (Dársena 1)", "A")
        CrtmApplication.instance.vehicle = "1234"
        // Uses performClick without asserting its result and settles after each step, because some
        // steps, such as iB1, start a screen change that a single click does not finish.
        for (id in listOf(R.id.ttpInspection, R.id.manualActionButton) + steps.toList() + R.id.floatingActionComment) {
            view<View>(id).performClick()
            settle()
        }
        assertTrue(shown("confirmInspection"))
    }

    @Test
    fun theFirstSavedPrinterConnectsAtLoginAndPrintsThePassengerAndInspectorTickets() {
        save(1, 2)
        // In seconds, matching the digits after "1001" in the printed infraction number.
        val start = System.currentTimeMillis() / 1000
        confirmManualInspection(R.id.buttonCir, R.id.registerPersonalDataButton)
        assertTrue(socket().isConnected)
        assertTrue(ShadowToast.showedToast("La impresora Datecs 1 ha sido conectada"))

        click(R.id.printPassengerTicket)
        val passenger = printedUntil("transferencia bancaria.")
        val number = Regex("Nº de infracción: 1001(\\d+)\n").find(passenger)!!.groupValues[1].toLong()
        // The infraction number must have been taken between the start of the test and now. For
        // example, 1001 followed by 1700000060 means second 1700000060.
        assertTrue(number in start..System.currentTimeMillis() / 1000)
        assertTrue(passenger.contains("Inspector (DNE): 4501\n") && passenger.contains("Madrid (Moncloa) - Majadahonda"))

        click(R.id.printInspectorTicket)
        // The buffer still holds the passenger ticket, so only the part after it belongs to the
        // inspector ticket.
        val inspector = printedUntil(home.getString(R.string.ticket_signing)).substring(passenger.length)
        assertTrue(inspector.contains("Nº de infracción: 1001$number\n") && inspector.contains("Inspector (DNE): 4501\n"))
    }

    @Test
    fun withoutPrinterThePrintButtonListsThePairedOnesAndTheChosenAreSavedFirstUpToThree() {
        shadowOf(adapter).setBondedDevices(printers.toCollection(LinkedHashSet()))
        // Closes the shared socket so no printer is connected when the print button is pressed.
        socket().close()
        confirmManualInspection(R.id.buttonCir, R.id.registerPersonalDataButton)
        click(R.id.printPassengerTicket)
        settle { shown("printer") }
        assertEquals("No hay impresora conectada", text(R.id.printerConnected))
        val list = view<ListView>(R.id.printerList)
        assertEquals("Datecs 4 (00:12:6F:00:00:04)", list.adapter.getItem(3))

        // Each chosen printer goes to the front, up to three. 4, 3, 2 and 1 leave [1, 2, 3] after
        // 4 drops out. Choosing 3 again moves it to the front without duplicating it, giving [3,
        // 1, 2].
        for (n in listOf(4, 3, 2, 1, 3)) {
            // List positions start at 0, so printer n is row n - 1.
            list.performItemClick(null, n - 1, 0)
            settle { text(R.id.printerInfo) == "No hemos podido conectar con la impresora Datecs $n" }
        }
        assertEquals("Impresoras guardadas: Datecs 3, Datecs 1, Datecs 2", text(R.id.printerSaved))
        assertEquals(listOf(3, 1, 2).map { printers[it - 1].address },
                (1..3).map { CrtmApplication.instance.getBtPrinter(it)!!.address })
    }

    @Test
    fun aSavedPrinterThatDoesNotConnectHandsOverToTheNextSaved() {
        save(1, 2)
        val first = socket()
        shadowOf(first).blockConnect()
        login()
        settle { first.isConnected }
        // After reset, the next socket() call returns a new socket. Closing the old one ends the
        // link to Datecs 1, and the app tries Datecs 2 with a fresh socket.
        ShadowBluetoothDevice.reset()
        first.close()
        settle { ShadowToast.showedToast("La impresora Datecs 2 ha sido conectada") }
        assertTrue(socket(printers[1]) !== first && socket(printers[1]).isConnected)
    }

    @Test
    fun aPaidPenaltyIsHalvedOnTheConfirmationTheTicketAndTheBitRegistration() {
        save(1)
        confirmManualInspection(R.id.buttonTicketOrdinario, R.id.decisionNokButton, R.id.iB1, R.id.penaltyPaid,
                R.id.penaltyFloatingButton)
        // B1's 80 is halved to 40 because penaltyPaid was switched on.
        assertEquals(home.getString(R.string.penalty_euros, 40.0), text(R.id.penaltyDescription))
        assertEquals(View.INVISIBLE, view<View>(R.id.printInspectorTicket).visibility)

        click(R.id.printPassengerTicket)
        printedUntil(home.getString(R.string.ticket_irregularity_sheet_paid_extra_charge_b_penalty, 40.0))
        click(R.id.acceptPenaltyButton)
        val db = MyDatabaseOpenHelper.getInstance(CrtmApplication.instance)
        settle { db.getInspections(CrtmApplication.instance.sessionRow!!).singleOrNull()?.sent == true }
        assertEquals(40.0, db.getPenalties(CrtmApplication.instance.sessionRow!!), 0.0)
        val sent = BitServiceStandIn.calls().single { it.op == "InspeccionManual" }.params
        // MultaAplicada is the amount in euros padded with zeros to eight digits, so 40 becomes
        // "00000040".
        assertEquals(listOf("00000040", "true", "B1"), listOf(sent["MultaAplicada"], sent["MultaPagada"], sent["ResultadoInsp"]))
    }
}
