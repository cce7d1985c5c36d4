/*
 * Where personal data came from, each with a display label and a two-digit code.
 */
package com.zaltetro.crtm.inspeccion.model

enum class SourceType(val description: String, val value: String) {
    VERBAL("Verbales", "01"),
    ELECTRONIC("Forma electrónica", "02"),
    OTHERS("Otros", "03")
}
