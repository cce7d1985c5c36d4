/*
 * Identity document kinds, each with a two-digit code and a display label. DNI and DNIE share code
 * "01", so a code alone cannot tell them apart.
 */
package com.zaltetro.crtm.inspeccion.model

enum class PersonalDataType(val type: String, val description: String) {
    DNI("01", "DNI"),
    DNIE("01", "DNI"),
    PASSPORT("02", "Pasaporte"),
    NIE("03", "NIE"),
    RESIDENCE_CARD("04", "Permiso de residencia"),
    CODE_WITHOUT_IDENTITY("07", "Sin identificar"),
    IMMF("08", "IMMF")
}
