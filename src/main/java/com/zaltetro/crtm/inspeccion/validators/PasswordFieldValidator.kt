/*
 * Empty text gives REQUIRED; with length 6, "abc12" fails and "abc123" passes, and there is no
 * upper limit.
 */
package com.zaltetro.crtm.inspeccion.validators

import com.google.android.material.textfield.TextInputLayout

/** Password: required, at least [length] characters */
class PasswordFieldValidator(layout: TextInputLayout, length: Int) : FieldValidator(layout, length) {
    override fun check(text: String) = when {
        text.isEmpty() -> REQUIRED
        text.length < length -> "Mínimo $length caracteres"
        else -> null
    }
}
