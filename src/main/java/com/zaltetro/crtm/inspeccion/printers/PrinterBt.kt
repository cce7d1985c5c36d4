/*
 * Base for a Bluetooth ticket printer: subclasses connect to the device in btItem, print an
 * inspection ticket, disconnect, and report outcomes to printerListener.
 */
package com.zaltetro.crtm.inspeccion.printers

import android.bluetooth.BluetoothAdapter

import com.zaltetro.crtm.inspeccion.db.registers.InspectionRow
import com.zaltetro.crtm.inspeccion.model.PersonalData
import com.zaltetro.crtm.inspeccion.parcelables.BTItem

abstract class PrinterBt(var btItem: BTItem, protected val printerListener: PrinterListener) {

    protected var bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    abstract fun connect()

    abstract fun disconnect()

    /**
     * Returns whether the ticket was printed; personalData may be null.
     */
    abstract fun printTicket(inspection: InspectionRow, personalData: PersonalData?): Boolean

}
