/*
 * Names the profile table and its columns, among them start and end, as shared string constants.
 */
package com.zaltetro.crtm.inspeccion.db.schema

class ProfileTable {
    companion object {

        const val TABLE_NAME = "profile"
        const val ID = "id"
        const val START = "start"
        const val END = "end"
        const val NAME = "name"
        const val SNAPSHOT = "snapshot"
    }
}
