/*
 * Callbacks through which a printer reports warnings and whether connecting to or disconnecting
 * from a given device succeeded.
 */
package com.zaltetro.crtm.inspeccion.printers

import com.zaltetro.crtm.inspeccion.parcelables.BTItem

interface PrinterListener {

    fun warningPrinter(msg: String)

    fun connectPrinter(btItem: BTItem, result: Boolean)

    fun disconnectPrinter(btItem: BTItem, result: Boolean)

}
