package com.zaltetro.crtm.inspeccion.validators

import com.google.android.material.textfield.TextInputLayout
import com.zaltetro.crtm.inspeccion.util.DniUtils

/** DNI: required, 8 digits and a letter, the letter matching the digits */
class DniFieldValidator(layout: TextInputLayout) : FieldValidator(layout) {
    override fun check(text: String) = when {
        text.isEmpty() -> REQUIRED
        !Regex("[0-9]{8}[A-Za-z]").matches(text) -> WRONG_FORMAT
        !DniUtils.validate(text) -> "Letra del DNI incorrecta"
        else -> null
    }
}
