/*
 * Names the configuration table and its columns as string constants, so every query spells them
 * the same way.
 */
package com.zaltetro.crtm.inspeccion.db.schema

class ConfigurationTable {
    companion object {
        const val TABLE_NAME = "configuration"
        const val ID = "id"
        const val NAME = "name"
        const val OPERATOR = "operator"
        const val VALUE = "value"
        const val MAX_TRIP_TIME = "maxTripTime"
    }
}
