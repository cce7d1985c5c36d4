/*
 * Builds the text of a printed inspection ticket from an inspection row, optional offender data,
 * the application's current user row and that user's operator read from the local database. print
 * resolves the user and operator first, then joins five sections in a fixed order: header, facts,
 * offender data, inspector data and footer. Each section is made of localized string resources
 * filled with row fields. If there is no user row or its operator is not found, no ticket text is
 * produced.
 */
package com.zaltetro.crtm.inspeccion.printers

import android.content.Context
import com.zaltetro.crtm.inspeccion.CrtmApplication
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.db.MyDatabaseOpenHelper
import com.zaltetro.crtm.inspeccion.db.registers.InspectionRow
import com.zaltetro.crtm.inspeccion.db.registers.OperatorRow
import com.zaltetro.crtm.inspeccion.db.registers.UserRow
import com.zaltetro.crtm.inspeccion.db.util.InspectionType
import com.zaltetro.crtm.inspeccion.db.util.IrregularityType
import com.zaltetro.crtm.inspeccion.model.PersonalData
import java.text.DateFormat
import java.util.Date

class InspectorTicket(val context: Context) : ITicket {

    /**
     * Database helper used here for the operator lookup, the inspection number, and the snapshot
     * and TTP lookups.
     */
    private val myDatabaseOpenHelper = MyDatabaseOpenHelper(context)

    /**
     * The return inside the nested let exits print itself, so the final null is reached only when
     * the user row or the operator lookup is null.
     */
    override fun print(inspectionRow: InspectionRow, personalData: PersonalData?): String? {

        val userRow = CrtmApplication.instance.userRow
        userRow?.let {
            val operator = myDatabaseOpenHelper.getOperator(userRow.operator)
            operator?.let {
                return StringBuffer()
                    .append(getTicketHeader(inspectionRow,operator))
                    .append(getTicketFacts(inspectionRow))
                    .append(getOffendersData(personalData))
                    .append(getInspectorsData(userRow))
                    .append(getTicketFooter(inspectionRow))
                    .toString()
            }
        }

        return null
    }

    private fun getTicketHeader(inspectionRow: InspectionRow, operator: OperatorRow): String {

        val buffer = StringBuffer()

        buffer.append(context.getString(R.string.ticket_operator, operator.name))
        // A1–A3, B1–B4 and C1–C7 get the infraction-sheet heading and any other irregularity gets
        // the communication-sheet heading. The B group is grouped differently in the facts action
        // below.
        buffer.append(when (inspectionRow.irregularity) {
            IrregularityType.A1,
            IrregularityType.A2,
            IrregularityType.A3,
            IrregularityType.B1,
            IrregularityType.B2,
            IrregularityType.B3,
            IrregularityType.B4,
            IrregularityType.C1,
            IrregularityType.C2,
            IrregularityType.C3,
            IrregularityType.C4,
            IrregularityType.C5,
            IrregularityType.C6,
            IrregularityType.C7 -> context.getString(R.string.ticket_infraction_sheet)
            else -> context.getString(R.string.ticket_communication_sheet)
        })
        // Infraction number: device id followed by the creation time in seconds
        buffer.append(context.getString(R.string.ticket_infraction_number, CrtmApplication.instance.deviceId!! + inspectionRow.created / 1000))
        // The ticket number is whatever getInspections() returns plus one. For example, 41 prints
        // as 42.
        buffer.append(context.getString(R.string.ticket_inspection_number, myDatabaseOpenHelper.getInspections() + 1))
        // Serial and card lines appear only for TTP inspections that have a snapshot. If either
        // the snapshot lookup or the TTP lookup returns null, both lines are left out without any
        // error.
        if (inspectionRow.type == InspectionType.TTP && inspectionRow.snapshot != null) {
            myDatabaseOpenHelper.getSnapshot(inspectionRow.snapshot!!)?.let {
                myDatabaseOpenHelper.getTtp(it.ttp)?.let { ttp ->
                    buffer.append(context.getString(R.string.ticket_serial_number_ttp, ttp.serialNumber))
                    ttp.cardNumber?.let {
                        // A null card number skips this line. Otherwise any literal "null" text
                        // inside it is replaced, so a card number of "null" prints as "No
                        // disponible".
                        buffer.append(context.getString(R.string.ticket_batch_number_ttp, it.replace("null", "No disponible")))
                    }
                }
            }
        }
        return buffer.toString()
    }

    private fun getTicketFacts(inspectionRow: InspectionRow): String {
        return StringBuffer()
            .append(context.getString(R.string.ticket_facts))
            .append(context.getString(R.string.ticket_irregularity_type, inspectionRow.irregularity.name))
            .append(context.getString(R.string.ticket_line, inspectionRow.line))
            .append(context.getString(R.string.ticket_bus, inspectionRow.vehicle))
            .append(context.getString(R.string.ticket_date_time, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(Date(inspectionRow.created))))
            .append(when (inspectionRow.irregularity) {
                // The A and C groups get "Ficha de irregularidad", the B group gets
                // "Notificación", and every other type gets "Comunicación".
                IrregularityType.A1,
                IrregularityType.A2,
                IrregularityType.A3,
                IrregularityType.C1,
                IrregularityType.C2,
                IrregularityType.C3,
                IrregularityType.C4,
                IrregularityType.C5,
                IrregularityType.C6,
                IrregularityType.C7 -> context.getString(R.string.ticket_action, "Ficha de irregularidad")
                IrregularityType.B1,
                IrregularityType.B2,
                IrregularityType.B3,
                IrregularityType.B4 -> context.getString(R.string.ticket_action, "Notificación")
                else -> context.getString(R.string.ticket_action, "Comunicación")
            })
            .toString()
    }

    /**
     * When personalData is null this returns an empty string, so the ticket has no offender
     * section. When it is present, each nullable field adds its line only if it is set.
     */
    private fun getOffendersData(personalData: PersonalData?): String {

        val buffer = StringBuffer()
        personalData?.let {

            buffer.append(context.getString(R.string.ticket_offender_data))
            personalData.name?.let {
                buffer.append(context.getString(R.string.ticket_offender_name, it))
            }

            personalData.surname?.let {
                buffer.append(context.getString(R.string.ticket_offender_surname, it))
            }

            personalData.identifier?.let {
                buffer.append(context.getString(R.string.ticket_identification_number, it))
            }

            // Here `it` is the outer personalData, because the earlier inner lets are already
            // closed. The mode line is always printed once offender data exists.
            buffer.append(context.getString(R.string.ticket_offender_mode, it.type.description))
            personalData.birthDate?.let {
                buffer.append(context.getString(R.string.ticket_offender_birthdate, it))
            }

            personalData.address?.let {
                buffer.append(context.getString(R.string.ticket_offender_address, it))
            }

            personalData.city?.let {
                buffer.append(context.getString(R.string.ticket_offender_city, it))
            }

            personalData.province?.let {
                buffer.append(context.getString(R.string.ticket_offender_province, it))
            }
        }
        return buffer.toString()
    }

    /**
     * The inspector section shows only the heading and the user's dne value.
     */
    private fun getInspectorsData(user: UserRow): String {
        return StringBuffer()
            .append(context.getString(R.string.ticket_inspector_data))
            .append(context.getString(R.string.ticket_inspector_dne, user.dne)).toString()
    }

    /**
     * The signing line is always printed, and the comments line is added only when the inspection
     * row has a non-null comment.
     */
    private fun getTicketFooter(inspectionRow: InspectionRow): String {
        val buffer = StringBuffer()

        buffer.append(context.getString(R.string.ticket_signing))
        inspectionRow.comment?.let {
            buffer.append(context.getString(R.string.ticket_offender_comments, it))
        }
        return buffer.toString()
    }
}
