/*
 * Names the ttp table and its columns, among them card_number, serial_number, start, end and lock,
 * as string constants.
 */
package com.zaltetro.crtm.inspeccion.db.schema

class TtpTable {
    companion object {

        const val TABLE_NAME = "ttp"
        const val ID = "id"
        const val CARD_NUMBER = "card_number"
        const val SERIAL_NUMBER = "serial_number"
        const val COLLECTIVE = "collective"
        const val START = "start"
        const val END = "end"
        const val TYPE = "type"
        const val LOCK = "lock"
    }
}
