/*
 * Names the template table and its columns as constants shared by code that reads or writes
 * templates.
 */
package com.zaltetro.crtm.inspeccion.db.schema

class TemplateTable {
    companion object {

        const val TABLE_NAME = "template"
        const val ID = "id"
        const val OPERATOR = "operator"
        const val IRREGULARITY = "irregularity"
        const val CONTENT = "content"
    }
}
