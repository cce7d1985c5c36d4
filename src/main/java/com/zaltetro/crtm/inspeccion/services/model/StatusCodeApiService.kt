/*
 * Pairs each status constant with its string code, where OK is "0".
 */
package com.zaltetro.crtm.inspeccion.services.model

enum class StatusCodeApiService(val code: String) {
    OK("0"),
    REPEAT_LOGIN("700"),
    REPEAT_LOGOUT("701");
}
