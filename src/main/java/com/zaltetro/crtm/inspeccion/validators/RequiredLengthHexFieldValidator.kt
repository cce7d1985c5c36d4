/*
 * Runs the length rules first and checks for hex only when they pass: with length 4, "12G4" fails
 * and "12ab" passes.
 */
package com.zaltetro.crtm.inspeccion.validators

import com.google.android.material.textfield.TextInputLayout

/** Required hexadecimal text of exactly [length] characters */
class RequiredLengthHexFieldValidator(layout: TextInputLayout, length: Int) :
    RequiredLengthFieldValidator(layout, length) {
    override fun check(text: String) = super.check(text)
        ?: if (Regex("[0-9A-Fa-f]+").matches(text)) null else "Valor hexadecimal incorrecto"
}
