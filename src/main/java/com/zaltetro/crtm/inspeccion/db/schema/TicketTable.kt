/*
 * Names the ticket table and its columns as string constants shared by queries.
 */
package com.zaltetro.crtm.inspeccion.db.schema

class TicketTable {
    companion object {

        const val TABLE_NAME = "ticket"
        const val ID = "id"
        const val TEMPLATE = "template"
        const val RESOLUTION = "resolution"
        const val PATH = "path"
    }
}
