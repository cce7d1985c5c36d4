/*
 * Checks the session totals that the database helper works out from inspection rows. Six rows go
 * into one session and a single row goes into another. The assertions expect every count,
 * passenger sum, irregularity tally and penalty total to be limited to the session passed in. OK
 * and UNSET rows do not count as irregularities. A paid penalty counts at half: 80 paid plus 80
 * unpaid gives 40 + 80 = 120.
 */
package com.zaltetro.crtm.inspeccion

import com.zaltetro.crtm.inspeccion.db.MyDatabaseOpenHelper
import com.zaltetro.crtm.inspeccion.db.registers.InspectionRow
import com.zaltetro.crtm.inspeccion.db.registers.SessionRow
import com.zaltetro.crtm.inspeccion.db.util.InspectionType
import com.zaltetro.crtm.inspeccion.db.util.InspectionType.NORMAL_TICKET
import com.zaltetro.crtm.inspeccion.db.util.InspectionType.TTP
import com.zaltetro.crtm.inspeccion.db.util.InspectionType.WITHOUT_TICKET
import com.zaltetro.crtm.inspeccion.db.util.IrregularitySetType
import com.zaltetro.crtm.inspeccion.db.util.IrregularityType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    /**
     * The database helper is shared through getInstance over the application instance, so rows
     * from other sessions sit in the same tables, as the second session shows.
     */
    private val db = MyDatabaseOpenHelper.getInstance(CrtmApplication.instance)

    /**
     * Inserts one inspection for the receiver session, using its id as the session link. The time
     * is now, and the remaining fields are fixed, so only the type, passengers, irregularity,
     * penalty and paid flag vary between calls.
     */
    private fun SessionRow.inspect(type: InspectionType, passengers: Int, irregularity: IrregularityType,
                                   penalty: Double = 0.0, paid: Boolean = false) =
        db.insert(InspectionRow(System.currentTimeMillis(), 0.0, 0.0, "VCM-101", "651", "Moncloa", "A", "1234",
                passengers, 1, type, null, irregularity, "", penalty, paid, false, null, false, id, null))

    @Test
    fun theSessionCountsItsPassengersIrregularitiesAndPenaltiesWithPaidOnesAtHalf() {
        val session = db.addSession(SessionRow(1_000, null, 1))
        val other = db.addSession(SessionRow(2_000, null, 1))
        session.inspect(TTP, 3, IrregularityType.OK)
        session.inspect(NORMAL_TICKET, 2, IrregularityType.B1, 80.0, paid = true)
        session.inspect(TTP, 1, IrregularityType.B2, 80.0)
        session.inspect(WITHOUT_TICKET, 4, IrregularityType.D)
        session.inspect(TTP, 2, IrregularityType.C3)
        session.inspect(TTP, 1, IrregularityType.UNSET)
        other.inspect(TTP, 10, IrregularityType.A1, 80.0)

        assertEquals(listOf(6, 4), listOf(db.getInspections(session, null), db.getInspections(session, TTP)))
        // Passengers are 3+2+1+4+2+1 = 13 in all and 3+1+2+1 = 7 for TTP. No row is TTP_MANUAL,
        // and the other session's 10 is excluded.
        assertEquals(listOf(13, 7, 0), listOf(db.getPassengers(session), db.getPassengers(session, TTP),
                db.getPassengers(session, InspectionType.TTP_MANUAL)))
        // B1, B2, C3 and D count, but OK and UNSET do not. That gives A 0, since the other
        // session's A1 is excluded, B 2, C 1 and D 1.
        assertEquals(listOf(4, 0, 2, 1, 1), listOf(db.getIrregularities(session)) +
                listOf(IrregularitySetType.A, IrregularitySetType.B, IrregularitySetType.C, IrregularitySetType.D)
                        .map { db.getIrregularities(session, it) })
        // The paid B1 counts as 80 / 2 = 40 and the unpaid B2 as 80, giving a total of 120.
        assertEquals(listOf(120.0, 40.0, 80.0), listOf(db.getPenalties(session), db.getPenalties(session, true),
                db.getPenalties(session, false)))
    }
}
