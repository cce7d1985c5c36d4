/*
 * Tests how the app reads the KEY=value answers of the card service. `BitApiClient.parseResponse`
 * turns the text into a map. `StatusChecker.checkStatus` maps STATUS and the error keys to a
 * `BitSdkException` code and message. `CardReader.parseCard` builds a `Tarjeta` with its profiles,
 * titles and warnings, which is then sent through a `Parcel` and read back. The helpers `parse`,
 * `error` and `day` feed every assertion. Robolectric is needed because `Parcel` only exists in
 * the Android runtime.
 */
package com.zaltetro.crtm.inspeccion

import android.os.Parcel
import com.welretec.bitclient.BitApiClient
import com.welretec.bitclient.BitSdkException
import com.welretec.bitclient.CardReader
import com.welretec.bitclient.OperationType
import com.welretec.bitclient.OperationType.BLOQUEO
import com.welretec.bitclient.OperationType.CHECK_BLACK_LIST
import com.welretec.bitclient.OperationType.INSPECCION
import com.welretec.bitclient.StatusChecker
import com.welretec.bitclient.StatusCode
import com.zaltetro.bitsdk.dao.Tarjeta
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How the app reads the BIT service's answers */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun parse(text: String?) = BitApiClient.getInstance().parseResponse(text)

    /** The code and message of the error [answer] raises, or null when it is a success */
    private fun error(type: OperationType, answer: String?) = try {
        // Reaching the null below means the status passed; any failing status leaves through the
        // catch.
        StatusChecker.checkStatus(type, parse(answer))
        null
    } catch (e: BitSdkException) {
        // The pair lets one `assertEquals` compare the code and the message together.
        e.code to e.message
    }

    /**
     * `GregorianCalendar` months are 0-based, so `m - 1` lets callers write `day(2020, 2, 1)` for
     * 1 February 2020. The Date is in the default time zone, so the comparisons with parsed dates
     * hold only if the parser uses that zone too.
     */
    private fun day(y: Int, m: Int, d: Int, h: Int = 0, min: Int = 0) = GregorianCalendar(y, m - 1, d, h, min).time

    @Test
    fun answersAreKeyValueLinesWithSpacesAroundTheSignTrimmed() {
        // The expected map shows the parsing rules. Spaces around the sign and indentation are
        // trimmed. Only the first '=' splits, so CMD keeps "90AF=00". A line without '=' is
        // dropped. "\r\n" and "\n" both end a line.
        assertEquals(mapOf("STATUS" to "AF", "CMD" to "90AF=00", "T1N" to "Abono Joven"),
                parse("STATUS = AF\r\nCMD=90AF=00\nlínea sin clave\n  T1N=Abono Joven"))
        // A null answer gives a null map, not an empty one.
        assertNull(parse(null))
    }

    @Test
    fun eachStatusRaisesItsErrorAndLogicErrorsTheOperationsMessage() {
        // Only STATUS=00 is a success here, so `error` returns null.
        assertNull(error(INSPECCION, "STATUS=00"))
        // Each listed status must raise its own `StatusCode` code together with that code's own
        // message.
        for (status in listOf(StatusCode.STATUS_OKINCONS, StatusCode.STATUS_SESSION_INVALID, StatusCode.STATUS_TOKEN_EMPTY,
                StatusCode.STATUS_PENDING, StatusCode.STATUS_ERR_LOG, StatusCode.STATUS_KO)) {
            assertEquals(status.code to status.message, error(INSPECCION, "STATUS=${status.code}"))
        }
        // A status missing from the table, such as 77, falls back to code 999.
        assertEquals("999", error(INSPECCION, "STATUS=77")!!.first)
        // A null answer and an answer with no STATUS key both count as a network failure, code
        // 005.
        assertEquals("a network failure has its own code", listOf("005", "005"),
                listOf(error(INSPECCION, null)!!.first, error(INSPECCION, "CMD=00")!!.first))

        // With STATUS=EF and both error keys present, the interface code B0 wins over the
        // operation code A4.
        assertEquals("B0" to "No se ha suministrado el número de viajeros.",
                error(INSPECCION, "STATUS=EF\nErrDescriptionIface=B0\nErrDescriptionOp=A4"))
        // The message for an operation code depends on the operation type. A4 has a text under
        // BLOQUEO.
        assertEquals("A4" to "No se ha suministrado el identificador.", error(BLOQUEO, "STATUS=EF\nErrDescriptionOp=A4"))
        // The same A4 under INSPECCION has no text, so it gives "Unknown error".
        assertEquals("A4" to "Unknown error", error(INSPECCION, "STATUS=EF\nErrDescriptionOp=A4"))
        assertEquals("D1" to "El  token JWT suministrado no es válido.", error(CHECK_BLACK_LIST, "STATUS=EF\nErrDescriptionIface=D1"))
    }

    @Test
    fun aBalanceAnswerBecomesTheCardWithItsProfilesTitlesDatesAndWarnings() {
        // Dates come as dd-MM-yyyy. P1FF=pronto and T2VC=diez are deliberately unparseable, and
        // the next assertions expect them to turn into null instead of an exception.
        val card = CardReader("236512311234").parseCard(parse("""
            STATUS=00
            CRN=0011223344
            NUM=04A1B2C3D4E5F6
            APPBLK=true
            FIV=01-02-2020
            FFV=31-12-2029
            P1N=Joven
            P1ID=12
            P1FI=01-01-2024
            P1FF=pronto
            P2N=Normal
            T1N=Abono Joven
            T1P=Joven
            T1VC=12
            T1CFPV=15-03-2025
            T1LASTVALTIME=14-03-2025 08:15:00
            T1LASTVALPOINT=236512311234
            T1BLK=true
            T1OP1=23
            T1OP2=45
            T2N=10 viajes
            T2VC=diez
            T2LASTVALTIME=14-03-2025 08:15:00
            T2LASTVALPOINT=0
            NumWarningMsg=2
            WarningMsg_0=Título próximo a caducar
            WarningMsg_1=Perfil caducado
            """.trimIndent()))!!
        // APPBLK=true makes the card locked. FIV and FFV become the start and end of its validity.
        assertEquals(listOf("0011223344", "04A1B2C3D4E5F6", true, day(2020, 2, 1), day(2029, 12, 31)),
                listOf(card.cardNumber, card.numChip, card.isBloqueada, card.fechaInicioValidez, card.fechaFinalValidez))
        // The second profile has only a name, so its code and dates are null. The first profile's
        // unreadable end date is null too.
        assertEquals(listOf(listOf("Joven", "12", day(2024, 1, 1), null), listOf("Normal", null, null, null)),
                card.perfiles.map { listOf(it.nombre, it.code, it.fechaValidezInicio, it.fechaValidezFinal) })
        // The `also` check makes sure there are exactly two titles before they are destructured.
        val (t1, t2) = card.titulos.also { assertEquals(2, it.size) }
        // T1VC becomes the Int 12, and T1LASTVALTIME keeps its time of 08:15. T1OP1 and T1OP2 are
        // gathered into `operadores` in index order.
        assertEquals(listOf("Abono Joven", "Joven", 12, day(2025, 3, 15), day(2025, 3, 14, 8, 15), "236512311234", true, listOf("23", "45")),
                listOf(t1.nombreTitulo, t1.perfilTitulo, t1.viajesDisponibles, t1.fechaTopeValidacionCarga,
                        t1.fechaUltimaValidacion, t1.lastValPoint, t1.isBloqueado, t1.operadores))
        // With LASTVALPOINT=0, both the last validation point and its time come out null, even
        // though a time was sent. A title without BLK is not locked.
        assertEquals(listOf(null, null, null, false), listOf(t2.viajesDisponibles, t2.fechaUltimaValidacion, t2.lastValPoint, t2.isBloqueado))
        val warnings = listOf("Título próximo a caducar", "Perfil caducado")
        // The card-level warnings (NumWarningMsg=2, WarningMsg_0 and WarningMsg_1) are copied onto
        // every title.
        assertEquals(listOf(warnings, warnings), card.titulos.map { it.warningMessages })

        val parcel = Parcel.obtain()
        card.writeToParcel(parcel, 0)
        // The position must be rewound to 0 before reading, or `createFromParcel` would start
        // after the written data.
        parcel.setDataPosition(0)
        // The parcel is recycled only after the copy has been read from it.
        val copy = Tarjeta.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
        // The answer has no NOW key, so `now` stays null through the parcel. The null profile end
        // dates also survive the trip.
        assertEquals(listOf(null, day(2020, 2, 1), listOf(null, null)),
                listOf(copy.now, copy.fechaInicioValidez, copy.perfiles.map { it.fechaValidezFinal }))
        // `fechaInicioRecarga` had no key in the answer and comes back null.
        assertEquals(listOf(listOf("23", "45"), 12, null, day(2025, 3, 15), day(2025, 3, 14, 8, 15)),
                copy.titulos[0].run { listOf(operadores, viajesDisponibles, fechaInicioRecarga, fechaTopeValidacionCarga, fechaUltimaValidacion) })
        // The second title's operators come back from the parcel as an empty list, not null.
        assertEquals(listOf(emptyList<String>(), null), copy.titulos[1].run { listOf(operadores, viajesDisponibles) })
        // An answer without STATUS gives a null card rather than an exception.
        assertNull(CardReader("236512311234").parseCard(parse("CRN=0011223344")))
    }
}
