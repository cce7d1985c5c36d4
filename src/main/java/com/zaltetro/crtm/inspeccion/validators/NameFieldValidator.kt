package com.zaltetro.crtm.inspeccion.validators

import com.google.android.material.textfield.TextInputLayout

/** Name or surname: required, at most [length] characters, letters, spaces, dots, hyphens and apostrophes */
class NameFieldValidator(layout: TextInputLayout, length: Int) : FieldValidator(layout, length) {
    override fun check(text: String) = when {
        text.isBlank() -> REQUIRED
        tooLong(text) -> "Máximo $length caracteres"
        !Regex("[\\p{L} .'-]+").matches(text) -> WRONG_FORMAT
        else -> null
    }
}
