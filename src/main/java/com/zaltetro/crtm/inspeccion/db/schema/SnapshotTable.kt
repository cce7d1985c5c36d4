/*
 * Names the snapshot table and its three columns as string constants, with unused warnings
 * suppressed for the class.
 */
package com.zaltetro.crtm.inspeccion.db.schema

@Suppress("unused")
class SnapshotTable {
    companion object {

        const val TABLE_NAME = "snapshot"
        const val ID = "id"
        const val CREATED = "created"
        const val TTP = "ttp"
    }
}
