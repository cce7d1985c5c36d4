/*
 * Checks a date field: empty text gives REQUIRED, while text that is too long, the wrong shape, or
 * a day that does not exist all get the same message.
 */
package com.zaltetro.crtm.inspeccion.validators

import com.google.android.material.textfield.TextInputLayout
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/** Date: required, an existing day written dd/MM/yyyy, at most [length] characters */
class DateFieldValidator(layout: TextInputLayout, length: Int) : FieldValidator(layout, length) {
    override fun check(text: String) = when {
        text.isEmpty() -> REQUIRED
        tooLong(text) || !Regex("\\d{2}/\\d{2}/\\d{4}").matches(text) || !exists(text) -> "Fecha incorrecta (dd/mm/aaaa)"
        else -> null
    }

    private fun exists(text: String) = try {
        // Strict parsing rejects dates such as 31/02/2024 that the pattern accepts.
        SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).apply { isLenient = false }.parse(text) != null
    } catch (e: ParseException) {
        false
    }
}
