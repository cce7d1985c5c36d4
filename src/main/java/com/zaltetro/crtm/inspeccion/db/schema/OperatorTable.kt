/*
 * Lists the operator table name and its column names as string constants.
 */
package com.zaltetro.crtm.inspeccion.db.schema

/**
 * This suppression covers the whole class, so none of these constants raises an unused warning.
 */
@Suppress("unused")
class OperatorTable {
    companion object {

        const val TABLE_NAME = "operator"
        const val ID = "id"
        const val CRTM_ID = "crtm_id"
        const val NAME = "name"
        const val LEGEND = "legend"
        const val ALIAS = "alias"
        const val CIF = "cif"
        const val CCC = "ccc"
        const val EMAIL = "email"
        const val WEB = "web"
        const val PHONE = "phone"
        const val ADDRESS = "address"
        const val FREE_TEXT = "free_text"
    }
}
