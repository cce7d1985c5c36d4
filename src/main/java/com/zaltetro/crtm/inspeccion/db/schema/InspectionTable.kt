/*
 * Names the inspection table and its columns as compile-time string constants shared by schema and
 * query code. Changing a value here changes which column every user of that constant addresses.
 */
package com.zaltetro.crtm.inspeccion.db.schema

class InspectionTable {

    companion object {
        const val TABLE_NAME = "inspection"
        const val ID = "id"
        const val SESSION = "session"
        const val CREATED = "created"
        const val LATITUDE = "latitude"
        const val LONGITUDE = "longitude"
        const val LICENSE = "license"
        const val STOP = "stop"
        const val VEHICLE = "vehicle"
        const val SENT = "sent"
        const val TYPE = "type"
        const val VENDING = "vending"
        const val PENALTY = "penalty"
        const val REASON = "reason"
        const val IRREGULARITY = "irregularity"

        const val PAID = "paid"
        const val COMMENT = "comment"
        const val OFFENDERS = "offenders"
        const val SNAPSHOT = "snapshot"
        const val LINE = "line"

        /**
         * The constant is named OPERATION_COUNTER, but the column string it holds is operation.
         */
        const val OPERATION_COUNTER = "operation"
        const val RATE = "rate"
        const val PASSENGERS = "passengers"
    }
}
