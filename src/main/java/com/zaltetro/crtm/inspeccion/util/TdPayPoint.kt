package com.zaltetro.crtm.inspeccion.util

/**
 * Sale point (tdSalePoint) of a bus inspection sent to the BIT service: 12 digits (6 bytes),
 * operator (2) + line (3) + stop (3) + vehicle (4), each part zero-padded on the left.
 * The same code comes back as the last validation point of a title.
 */
object TdPayPoint {
    private val OPERATOR = 0 until 2
    private val LINE = 2 until 5
    private val STOP = 5 until 8
    private val VEHICLE = 8 until 12

    /** The sale point of the bus, or null when a part is not a number that fits in its digits */
    fun getTdPayPointBus(vehicle: String, idParada: String, idLinea: String, operadora: String): String? {
        val parts = listOf(operadora to OPERATOR, idLinea to LINE, idParada to STOP, vehicle to VEHICLE)
        if (parts.any { (value, range) -> !Regex("\\d{1,${range.count()}}").matches(value) }) return null
        return parts.joinToString("") { (value, range) -> value.padStart(range.count(), '0') }
    }

    fun getOperator(payPoint: String) = payPoint.substring(OPERATOR)

    fun getLine(payPoint: String) = payPoint.substring(LINE)

    fun getStop(payPoint: String) = payPoint.substring(STOP)

    fun getVehicle(payPoint: String) = payPoint.substring(VEHICLE)
}
