/*
 * Tests, without any Android code, the codes exchanged with the BIT service: hex conversion of
 * byte arrays, the field names an InspeccionRequest sends, and the 12-digit sale point that
 * TdPayPoint builds and splits.
 */
package com.zaltetro.crtm.inspeccion

import com.welretec.bitclient.HexUtil
import com.zaltetro.bitsdk.pojo.InspeccionRequest
import com.zaltetro.crtm.inspeccion.util.TdPayPoint
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The codes sent to and read from the BIT service, that need no Android */
class CodesTest {

    @Test
    fun hexTextAndBytesConvertBothWaysInEitherCaseAndOddTextIsRefused() {
        // Bytes above 0x7F need toByte, and the trailing zero checks that zero bytes are kept.
        val bytes = byteArrayOf(0x04, 0xA1.toByte(), 0x7F, 0xFF.toByte(), 0)
        assertEquals("04A17FFF00", HexUtil.toHex(bytes))
        // Mixed case is parsed, but text of odd length such as three characters gives null.
        assertArrayEquals(bytes, HexUtil.fromHex("04a17fFF00"))
        assertNull(HexUtil.fromHex("04A"))
    }

    @Test
    fun theInspectionRequestSendsOnlyItsSetFieldsUnderTheServiceNames() {
        // Only these eight fields are set, and the map holds exactly them under the service's
        // names, for example tdSalePoint as DSalePoint and resultadoInspeccion as ResultadoInsp.
        val request = InspeccionRequest().apply {
            idInspeccion = "10011741950000"
            desfireSerial = "04A1B2C3D4E5F6"
            tdSalePoint = "236512311234"
            dinsTerminal = "1001"
            multaAplicada = "00000040"
            resultadoInspeccion = "B1"
            userId = "12345678Z"
            momentoPago = "05"
        }
        assertEquals(mapOf("IdInspeccion" to "10011741950000", "DesfireSerial" to "04A1B2C3D4E5F6",
                "DSalePoint" to "236512311234", "DInsTerminal" to "1001", "MultaAplicada" to "00000040",
                "ResultadoInsp" to "B1", "UserId" to "12345678Z", "MomentoPago" to "05"), request.map)
    }

    @Test
    fun theSalePointIsOperatorLineStopAndVehicleZeroPaddedAndReadBack() {
        assertEquals("236512311234", TdPayPoint.getTdPayPointBus("1234", "231", "651", "23"))
        // Each part is padded to its width: "3" becomes 03, "12" becomes 012, "5" becomes 005 and
        // "7" becomes 0007.
        val point = TdPayPoint.getTdPayPointBus("7", "5", "12", "3")!!
        assertEquals("030120050007", point)
        assertEquals(listOf("03", "012", "005", "0007"),
                listOf(TdPayPoint.getOperator(point), TdPayPoint.getLine(point), TdPayPoint.getStop(point), TdPayPoint.getVehicle(point)))
        // The four null cases are a 5-digit vehicle, a 4-digit stop, a line with a letter, and an
        // empty operator, since each part needs at least one digit.
        assertNull(TdPayPoint.getTdPayPointBus("12345", "231", "651", "23"))
        assertNull(TdPayPoint.getTdPayPointBus("1234", "2310", "651", "23"))
        assertNull(TdPayPoint.getTdPayPointBus("1234", "231", "L65", "23"))
        assertNull(TdPayPoint.getTdPayPointBus("1234", "231", "651", ""))
    }
}
