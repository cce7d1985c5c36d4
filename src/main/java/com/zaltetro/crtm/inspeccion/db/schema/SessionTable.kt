/*
 * Names the session table and its columns. The table string is sessionRow, and the user column
 * string is userRow.
 */
package com.zaltetro.crtm.inspeccion.db.schema

@Suppress("unused")
class SessionTable {

    companion object {

        const val TABLE_NAME = "sessionRow"
        const val ID = "id"
        const val USER = "userRow"
        const val OPENED = "opened"
        const val CLOSED = "closed"
    }
}
