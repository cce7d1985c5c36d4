/*
 * Drives a Datecs printer over Bluetooth. connect opens an RFCOMM socket to the device's SPP
 * service on a background thread and reports the outcome to the listener. printTicket asks iTicket
 * for the text and writes it to that socket, encoded as windows-1252, on another thread, while
 * disconnect closes the socket on the caller's thread. Because the socket is shared between these
 * threads, it is volatile.
 */
package com.zaltetro.crtm.inspeccion.printers

import android.bluetooth.BluetoothSocket
import android.content.Context

import com.zaltetro.crtm.inspeccion.db.registers.InspectionRow
import com.zaltetro.crtm.inspeccion.model.PersonalData
import com.zaltetro.crtm.inspeccion.parcelables.BTItem

import java.nio.charset.Charset
import java.util.UUID

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.info

/**
 * Impresora Datecs emparejada por Bluetooth: el ticket se escribe como texto en su socket RFCOMM (SPP).
 */
class DatecsManager(btItem: BTItem, context: Context, listener: PrinterListener) :
        PrinterBt(btItem, listener), AnkoLogger {

    /**
     * Must be set before printing; while it is null, printTicket warns that there is no ticket and
     * returns false.
     */
    var iTicket: ITicket? = null

    @Volatile
    private var socket: BluetoothSocket? = null

    override fun connect() {
        Thread {
            val result = try {
                socket = bluetoothAdapter.getRemoteDevice(btItem.address).createRfcommSocketToServiceRecord(SPP_UUID)
                socket!!.connect()
                true
            } catch (e: Exception) {
                error("We can't connect with the printer ${btItem.address}: $e")
                false
            }
            // Runs on the background thread for both success and failure.
            printerListener.connectPrinter(btItem, result)
        }.start()
    }

    override fun disconnect() {
        val result = try {
            socket?.close()
            true
        } catch (e: Exception) {
            error("We can't close the printer ${btItem.address}: $e")
            false
        }
        // Cleared even when close fails, so later prints report the printer as not connected.
        socket = null
        printerListener.disconnectPrinter(btItem, result)
    }

    override fun printTicket(inspection: InspectionRow, personalData: PersonalData?): Boolean {
        val text = iTicket?.print(inspection, personalData)
        val output = socket?.takeIf { it.isConnected }?.outputStream
        if (text == null || output == null) {
            printerListener.warningPrinter(if (text == null) "No hay ticket que imprimir" else "La impresora no está conectada")
            return false
        }
        Thread {
            try {
                output.write(text.toByteArray(Charset.forName("windows-1252")))
                output.flush()
                info("Ticket printed on ${btItem.name}")
            } catch (e: Exception) {
                error("We can't print on ${btItem.address}: $e")
                printerListener.warningPrinter("No se ha podido imprimir el ticket")
            }
        }.start()
        // True only means the write was started; a failed write is reported later through
        // warningPrinter from the worker thread.
        return true
    }

    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
