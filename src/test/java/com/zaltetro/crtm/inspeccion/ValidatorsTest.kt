/*
 * Runs each field validator over one shared `TextInputLayout`. `error` checks that `validate`'s
 * boolean agrees with whether the layout shows an error, and returns that error's text.
 * `assertErrors` compares every expected input/error pair in one `assertEquals`, so a failure
 * lists all the cases together.
 */
package com.zaltetro.crtm.inspeccion

import android.content.Context
import android.view.ContextThemeWrapper
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.textfield.TextInputLayout
import com.zaltetro.crtm.inspeccion.util.DniUtils
import com.zaltetro.crtm.inspeccion.validators.DateFieldValidator
import com.zaltetro.crtm.inspeccion.validators.DniFieldValidator
import com.zaltetro.crtm.inspeccion.validators.FieldValidator
import com.zaltetro.crtm.inspeccion.validators.FormatFieldValidator
import com.zaltetro.crtm.inspeccion.validators.MaximumLengthFieldValidator
import com.zaltetro.crtm.inspeccion.validators.NameFieldValidator
import com.zaltetro.crtm.inspeccion.validators.PasswordFieldValidator
import com.zaltetro.crtm.inspeccion.validators.RequiredLengthFieldValidator
import com.zaltetro.crtm.inspeccion.validators.RequiredLengthHexFieldValidator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValidatorsTest {
    /**
     * Material text fields need a themed context, so the layout is built on AppTheme.
     */
    private val layout = TextInputLayout(ContextThemeWrapper(ApplicationProvider.getApplicationContext<Context>(), R.style.AppTheme))

    /** The error the field shows for [text] (null when valid, as validate() says) */
    private fun FieldValidator.error(text: String): String? {
        val valid = validate(text)
        // The layout is shared, so a valid input must clear the error the previous case left, or
        // this check fails.
        assertEquals(valid, layout.error == null)
        return layout.error?.toString()
    }

    private fun assertErrors(validator: FieldValidator, vararg cases: Pair<String, String?>) =
        assertEquals(cases.toList(), cases.map { it.first to validator.error(it.first) })

    @Test
    fun theDniLetterMustMatchItsEightDigits() {
        // The cases fit the usual rule of the eight digits modulo 23. 12345678 leaves 14, which
        // gives Z. 00000023 leaves 0, which gives T, and the lowercase form is accepted. Seven
        // digits, a leading X and nine digits all fail.
        assertEquals(listOf(true, true, false, false, false, false),
                listOf("12345678Z", "00000023t", "12345678A", "1234567Z", "X1234567L", "123456789").map { DniUtils.validate(it) })
        // The errors come in order: empty input, then a wrong shape, then a wrong letter on a
        // well-formed DNI.
        assertErrors(DniFieldValidator(layout), "" to "Campo obligatorio", "1234567Z" to "Formato incorrecto",
                "12345678A" to "Letra del DNI incorrecta", "12345678Z" to null)
    }

    @Test
    fun loginNeedsAUserOfLettersAndDigitsAndAPasswordOfEightCharacters() {
        // The space in "230 451" breaks the letters-and-digits format.
        assertErrors(FormatFieldValidator(layout), "" to "Campo obligatorio", "230 451" to "Formato incorrecto", "230451" to null)
        // "Crtm24!" has 7 characters, one short of the minimum of 8.
        assertErrors(PasswordFieldValidator(layout, 8), "" to "Campo obligatorio", "Crtm24!" to "Mínimo 8 caracteres",
                "Crtm2024!" to null)
    }

    @Test
    fun personalDataNeedsNamesOfLettersRealDatesAndTextsWithinTheirLength() {
        // Blank input counts as empty. The 22-character name gets the length error rather than a
        // format error. Accents, apostrophes and spaces pass, while digits fail.
        assertErrors(NameFieldValidator(layout, 20), "  " to "Campo obligatorio", "María José O'Neil-Ruiz" to "Máximo 20 caracteres",
                "Ana3" to "Formato incorrecto", "María José O'Neil" to null)
        // Dates must exist and use two-digit days and months. 31/02 and 1/2 fail, while
        // 29/02/2024, in a leap year, passes.
        assertErrors(DateFieldValidator(layout, 10), "" to "Campo obligatorio", "31/02/2000" to "Fecha incorrecta (dd/mm/aaaa)",
                "1/2/2000" to "Fecha incorrecta (dd/mm/aaaa)", "29/02/2024" to null)
        // An empty text is valid here, and "Alcalá" has 6 characters against a limit of 5.
        assertErrors(MaximumLengthFieldValidator(layout, 5), "Alcalá" to "Máximo 5 caracteres", "" to null, "Soria" to null)
    }

    @Test
    fun blackListFieldsNeedTheirExactLengthAndTheSerialHexDigits() {
        assertErrors(RequiredLengthFieldValidator(layout, 4), "" to "Campo obligatorio", "123" to "Debe tener 4 caracteres", "1234" to null)
        // Length is checked before the hex digits. Mixed-case hex passes.
        assertErrors(RequiredLengthHexFieldValidator(layout, 4), "12345" to "Debe tener 4 caracteres",
                "12G4" to "Valor hexadecimal incorrecto", "12aF" to null)
    }
}
