/*
 * Names the user table, stored under the string userRow, and its columns as constants.
 */
package com.zaltetro.crtm.inspeccion.db.schema

class UserTable {
    companion object {

        const val TABLE_NAME = "userRow"
        const val ID = "id"
        const val USER_NAME = "user_name"
        const val NAME = "name"
        const val DNE = "dne"
        const val OPERATOR = "operator"
    }
}
