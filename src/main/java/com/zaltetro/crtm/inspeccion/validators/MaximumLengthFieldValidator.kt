package com.zaltetro.crtm.inspeccion.validators

import com.google.android.material.textfield.TextInputLayout

/** Optional text of at most [length] characters */
class MaximumLengthFieldValidator(layout: TextInputLayout, length: Int) : FieldValidator(layout, length) {
    override fun check(text: String) = if (tooLong(text)) "Máximo $length caracteres" else null
}
