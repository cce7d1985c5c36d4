package com.zaltetro.crtm.inspeccion.validators

import com.google.android.material.textfield.TextInputLayout

/**
 * Base of the field validators: shows as the layout's error the message of the first rule the text breaks,
 * or clears the error when the text is valid.
 *
 * @property length Length the validator works with (0 when it has none)
 */
abstract class FieldValidator(private val layout: TextInputLayout, protected val length: Int = 0) {

    /** Message of the first rule the text breaks, or null when it is valid */
    protected abstract fun check(text: String): String?

    fun validate(text: String): Boolean {
        val message = check(text)
        layout.error = message
        return message == null
    }

    protected fun tooLong(text: String) = length > 0 && text.length > length

    companion object {
        const val REQUIRED = "Campo obligatorio"
        const val WRONG_FORMAT = "Formato incorrecto"
    }
}
