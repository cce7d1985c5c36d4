/*
 * Names the resolution table and its columns as constants for building queries.
 */
package com.zaltetro.crtm.inspeccion.db.schema

class ResolutionTable {
    companion object {

        const val TABLE_NAME = "resolution"
        const val ID = "id"
        const val INSPECTION = "inspection"
        const val ACTION = "action"
        const val COMMENT = "comment"
    }
}
