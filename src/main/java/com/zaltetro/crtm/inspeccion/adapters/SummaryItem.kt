/*
 * Holds a session together with its counted totals of inspections, passengers by kind and
 * irregularities by type, plus the summed penalties as a Double.
 */
package com.zaltetro.crtm.inspeccion.adapters

import com.zaltetro.crtm.inspeccion.db.registers.SessionRow

data class SummaryItem(
    val session: SessionRow,
    val numberInspections: Int,
    val numberPassengers: Int,
    val numberPassengersTtp: Int,
    val numberPassengersTicket: Int,
    val numberPassengersWithoutTicket: Int,
    val numberIrregularities: Int,
    val numberIrregularitiesTypeA: Int,
    val numberIrregularitiesTypeB: Int,
    val numberIrregularitiesTypeC: Int,
    val numberIrregularitiesTypeD: Int,
    val penalties: Double
)
