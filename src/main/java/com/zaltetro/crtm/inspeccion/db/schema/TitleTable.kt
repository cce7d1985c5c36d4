/*
 * Names the title table and its many columns as string constants, with unused warnings suppressed
 * for the class.
 */
package com.zaltetro.crtm.inspeccion.db.schema

@Suppress("unused")
class TitleTable {
    companion object {

        const val TABLE_NAME = "title"
        const val ID = "id"
        const val ID_TITLE = "id_title"
        const val PROFILE = "profile"
        const val SNAPSHOT = "snapshot"
        const val NAME = "name"
        const val AVAILABLE_TRIPS = "available_trips"
        /**
         * Each LAST_VALIDATION constant holds a column string that starts with validation_ and has
         * no last in it, so the constant name and the column string differ.
         */
        const val LAST_VALIDATION_PASSENGERS = "validation_passengers"
        const val LAST_VALIDATION_PAY_POINT = "validation_paypoint"
        const val LAST_VALIDATION_DATE = "validation_date"
        const val START_RELOAD = "start_reload"
        const val END_RELOAD = "end_reload"
        const val START_LOAD = "start_load"
        const val END_LOAD = "end_load"
        const val OPERATORS = "operators"
        const val FED_INDEX = "fed_index"
        const val ENABLE_LOCK_UNLOCK = "enable_lock_unlock"
        const val LOCK = "lock"
    }
}
