package com.zaltetro.crtm.inspeccion.validators

import com.google.android.material.textfield.TextInputLayout

/** User name: required, letters and digits only (no spaces) */
class FormatFieldValidator(layout: TextInputLayout) : FieldValidator(layout) {
    override fun check(text: String) = when {
        text.isEmpty() -> REQUIRED
        !Regex("[A-Za-z0-9]+").matches(text) -> WRONG_FORMAT
        else -> null
    }
}
