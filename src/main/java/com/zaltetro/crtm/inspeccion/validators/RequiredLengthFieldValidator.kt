/*
 * Empty text gives REQUIRED; with length 4, "123" and "12345" both fail. The class is open so a
 * subclass can add rules.
 */
package com.zaltetro.crtm.inspeccion.validators

import com.google.android.material.textfield.TextInputLayout

/** Required text of exactly [length] characters */
open class RequiredLengthFieldValidator(layout: TextInputLayout, length: Int) : FieldValidator(layout, length) {
    override fun check(text: String) = when {
        text.isEmpty() -> REQUIRED
        text.length != length -> "Debe tener $length caracteres"
        else -> null
    }
}
