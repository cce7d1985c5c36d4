/*
 * Pairs each TTP kind with a two-character string code; NONE uses X1.
 */
package com.zaltetro.crtm.inspeccion.db.util

enum class TtpType(val type: String) {
    NONE("X1"),
    PERSONAL_TTP("00"),
    PERSONAL_BLUE_CARD("02"),
    IMPERSONAL_TTP("04"),
    PERSONAL_CHILDREN_CARD("05")
}
