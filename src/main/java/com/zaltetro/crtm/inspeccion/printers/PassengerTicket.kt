/*
 * Builds the printable text of a passenger ticket for one inspection by joining four sections
 * (header, facts, main body and footer), each of which picks an unpaid-irregularity layout or a
 * paid extra-charge layout from inspectionRow.paid. All text comes from Android string resources
 * filled with inspection, operator, user and database values. The operator is looked up through
 * MyDatabaseOpenHelper from the logged user held by CrtmApplication. The same helper also supplies
 * the inspection number and the snapshot and TTP data. Unpaid tickets group irregularity types
 * into A, B and C families, with a fallback for every other type.
 */
package com.zaltetro.crtm.inspeccion.printers

import android.content.Context

import com.zaltetro.crtm.inspeccion.CrtmApplication
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.db.MyDatabaseOpenHelper
import com.zaltetro.crtm.inspeccion.db.registers.InspectionRow
import com.zaltetro.crtm.inspeccion.db.registers.OperatorRow
import com.zaltetro.crtm.inspeccion.db.util.InspectionType
import com.zaltetro.crtm.inspeccion.db.util.IrregularityType
import com.zaltetro.crtm.inspeccion.model.PersonalData

import java.text.DateFormat
import java.util.Date
import java.util.Locale

import org.jetbrains.anko.debug

class PassengerTicket(val context: Context) : ITicket {

    /**
     * Created once per ticket object and shared by print and the header builder for operator,
     * inspections, snapshot and TTP lookups.
     */
    private val myDatabaseOpenHelper = MyDatabaseOpenHelper(context)

    /**
     * Builds a ticket with the data provided. There are two possible subcases
     * for this method.
     *
     * The first one will happen if the penalty has not been paid: the ticket
     * states the irregularity and the options to pay.
     *
     * The second one will happen if the penalty has been paid: the ticket
     * states the extra charge.
     *
     * Returns null if there is no logged user or its operator is not found.
     */
    override fun print(inspectionRow: InspectionRow, personalData: PersonalData?): String? {

        // Stays null unless both lookups below succeed, which gives the null result described
        // above.
        var ret: String? = null

        CrtmApplication.instance.userRow?.also {
            // The outer it is the user row. Inside this block it is the OperatorRow that every
            // section builder receives.
            myDatabaseOpenHelper.getOperator(it.operator)?.also {

                // The sections are appended in this fixed order. Each one checks paid on its own,
                // so a paid row gets the extra-charge header, an empty facts section, the
                // extra-charge body and the paid footer.
                ret = StringBuffer()
                        .append(getTicketHeader(inspectionRow, it))
                        .append(getTicketFacts(inspectionRow, personalData))
                        .append(getTicketMain(inspectionRow, it))
                        .append(getTicketFooter(inspectionRow, it)).toString()

            }
        }

        return ret

    }

    private fun getTicketHeader(inspectionRow: InspectionRow, operatorItem: OperatorRow): String {
        if (!inspectionRow.paid)
            return getHeaderIrregularity(inspectionRow, operatorItem)
        else
            return getHeaderExtraCharge(inspectionRow, operatorItem)
    }

    /**
     * Starts with the operator name and a sheet title chosen by irregularity family. It then adds
     * infraction and inspection numbers, plus TTP identifiers when they can be found.
     */
    private fun getHeaderIrregularity(inspectionRow: InspectionRow, operatorItem: OperatorRow): String {

        val buffer = StringBuffer()

        buffer.append(context.getString(R.string.ticket_operator, operatorItem.name))

        val titleSheet: String
        // A1 to A3, B1 to B4 and C1 to C7 each map to their own sheet title. Any other
        // IrregularityType value gets the communication sheet title.
        when (inspectionRow.irregularity) {
            IrregularityType.A1, IrregularityType.A2, IrregularityType.A3 ->
                titleSheet = context.getString(R.string.ticket_irregularity_sheet_a)
            IrregularityType.B1, IrregularityType.B2, IrregularityType.B3, IrregularityType.B4 ->
                titleSheet = context.getString(R.string.ticket_irregularity_sheet_notification_charge_b)
            IrregularityType.C1, IrregularityType.C2, IrregularityType.C3, IrregularityType.C4, IrregularityType.C5, IrregularityType.C6, IrregularityType.C7 ->
                titleSheet = context.getString(R.string.ticket_irregularity_sheet_c)
            else -> titleSheet = context.getString(R.string.ticket_communication_sheet)
        }

        buffer.append(titleSheet)

        // infraction number: device id followed by the creation time in seconds
        buffer.append(context.getString(R.string.ticket_infraction_number, CrtmApplication.instance.deviceId!! + inspectionRow.created / 1000))

        // The printed inspection number is one more than the helper's inspections value. If
        // inspections is 12, the ticket shows 13.
        buffer.append(context.getString(R.string.ticket_inspection_number, myDatabaseOpenHelper.inspections + 1))

        // TTP lines appear only for TTP inspections that have a snapshot. If the snapshot or the
        // TTP lookup returns null, the lines are left out silently.
        if (inspectionRow.type == InspectionType.TTP && inspectionRow.snapshot != null) {
            myDatabaseOpenHelper.getSnapshot(inspectionRow.snapshot!!)?.also {
                myDatabaseOpenHelper.getTtp(it.ttp)?.also {
                    buffer.append(context.getString(R.string.ticket_serial_number_ttp, it.serialNumber))

                    // The batch line is added only when cardNumber is non-null. Here it is the
                    // card number string, no longer the TTP row.
                    it.cardNumber?.also {
                        // Every literal substring "null" inside the card number is replaced, so a
                        // value like "nullnull" becomes the replacement text twice.
                        buffer.append(context.getString(R.string.ticket_batch_number_ttp, it.replace("null", "No disponible")))
                    }
                }
            }
        }

        return buffer.toString()

    }

    /**
     * Called only from getTicketHeader when paid is true. It prints the extra-charge title, the
     * operator name and the charged amount.
     */
    private fun getHeaderExtraCharge(inspectionRow: InspectionRow, operatorItem: OperatorRow): String {

        val buffer = StringBuffer()

        buffer.append(context.getString(R.string.ticket_irregularity_sheet_extra_charge_b))
        buffer.append(context.getString(R.string.ticket_irregularity_sheet_paid_extra_charge_b_company, operatorItem.name))

        // Because this method runs only for paid rows, the amount printed is penalty / 2. A
        // penalty of 100 prints 50.
        buffer.append(context.getString(R.string.ticket_irregularity_sheet_paid_extra_charge_b_penalty, if (inspectionRow.paid) inspectionRow.penalty / 2 else inspectionRow.penalty))

        return buffer.toString()

    }

    /**
     * Facts are built only for unpaid rows. For a paid row this returns an empty string, so print
     * adds nothing between header and main.
     */
    private fun getTicketFacts(inspectionRow: InspectionRow, personalData: PersonalData?): String {

        val buffer = StringBuffer()

        if (!inspectionRow.paid) {

            buffer.append(context.getString(R.string.ticket_facts))

            // created is read as epoch milliseconds, the same value the infraction number divides
            // by 1000. Date and time use the device's default locale in MEDIUM style.
            buffer.append(context.getString(R.string.ticket_date, DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(Date(inspectionRow.created))))
            buffer.append(context.getString(R.string.ticket_time, DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault()).format(Date(inspectionRow.created))))
            // Prints the enum constant's name, such as B2, not a translated label.
            buffer.append(context.getString(R.string.ticket_irregularity_type, inspectionRow.irregularity.name))
            // The line name comes from the application's current line, not from
            // inspectionRow.line, which the paid body uses instead.
            buffer.append(context.getString(R.string.ticket_line, CrtmApplication.instance.line!!.nameLinea))
            buffer.append(context.getString(R.string.ticket_bus, inspectionRow.vehicle))

            // The identification line appears only when print was given personal data.
            personalData?.also {
                buffer.append(context.getString(R.string.ticket_identification_number, it.identifier))
            }

            CrtmApplication.instance.userRow?.also {
                buffer.append(context.getString(R.string.ticket_inspector_dne, it.dne))
            }

        } else {
            // if the user has paid the penalty then we don't have facts --> don't do anything
            debug("If the user has paid the penalty then we don't have facts")
        }

        return buffer.toString()

    }

    private fun getTicketMain(inspectionRow: InspectionRow, operatorItem: OperatorRow): String {
        if (!inspectionRow.paid)
            return getMainIrregularity(inspectionRow, operatorItem)
        else
            return getMainExtraCharge(inspectionRow, operatorItem)
    }

    /**
     * Chooses the body text by the same irregularity families as the header, so the title and the
     * body always match.
     */
    private fun getMainIrregularity(inspectionRow: InspectionRow, operatorItem: OperatorRow): String {

        val buffer = StringBuffer()

        when (inspectionRow.irregularity) {

            IrregularityType.A1, IrregularityType.A2, IrregularityType.A3 -> {
                buffer.append(context.getString(R.string.ticket_passenger_mandatory))
                buffer.append(context.getString(R.string.ticket_irregularity_type_a))
                buffer.append(context.getString(R.string.ticket_irregularity_type_a_description))
            }

            IrregularityType.B1, IrregularityType.B2, IrregularityType.B3, IrregularityType.B4 ->

                if (operatorItem.freeText?.isNotEmpty() == true)
                    buffer.append(operatorItem.freeText)
                else {

                    buffer.append(context.getString(R.string.ticket_passenger_mandatory))
                    buffer.append(context.getString(R.string.ticket_irregularity_type_b))
                    buffer.append(context.getString(R.string.ticket_irregularity_type_b_description_paragraph1))
                    // The reduced amount is half the penalty. A penalty of 60 is shown as 30,
                    // together with the operator's address and ccc.
                    buffer.append(context.getString(R.string.ticket_irregularity_type_b_description_paragraph2,
                            inspectionRow.penalty / 2,
                            operatorItem.address,
                            operatorItem.ccc))
                    buffer.append(context.getString(R.string.ticket_irregularity_type_b_block))
                    buffer.append(context.getString(R.string.ticket_irregularity_type_b_description_paragraph3))

                }

            IrregularityType.C1, IrregularityType.C2, IrregularityType.C3, IrregularityType.C4, IrregularityType.C5, IrregularityType.C6, IrregularityType.C7 -> {

                buffer.append(context.getString(R.string.ticket_passenger_mandatory))
                buffer.append(context.getString(R.string.ticket_irregularity_type_c))
                buffer.append(context.getString(R.string.ticket_irregularity_type_c_description))
            }

            else -> {
                buffer.append(context.getString(R.string.ticket_information))
                buffer.append(context.getString(R.string.ticket_irregularity_type_d_description))
            }

        }

        return buffer.toString()

    }

    /**
     * Paid body: operator cif, a fixed bus label, the inspection's line, and the date and time
     * when the ticket is printed.
     */
    private fun getMainExtraCharge(inspectionRow: InspectionRow, operatorItem: OperatorRow): String {

        val buffer = StringBuffer()

        // Taken at print time, so a reprint shows a new date and time, unlike the facts section,
        // which uses created.
        val currentDate = Date()

        buffer.append(context.getString(R.string.ticket_irregularity_sheet_paid_extra_charge_b_cif, operatorItem.cif))
        buffer.append(context.getString(R.string.ticket_irregularity_sheet_paid_extra_charge_b_bus))
        buffer.append(context.getString(R.string.ticket_irregularity_sheet_paid_extra_charge_b_line, inspectionRow.line))

        buffer.append(context.getString(R.string.date, DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(currentDate)))
        buffer.append(context.getString(R.string.hour, DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault()).format(currentDate)))

        return buffer.toString()

    }

    /**
     * Unpaid tickets get the contact block and then either the operator legend or the default
     * footer. Paid tickets get only the validity and keep-this-ticket notices.
     */
    private fun getTicketFooter(inspectionRow: InspectionRow, operatorItem: OperatorRow): String {

        val buffer = StringBuffer()

        if (!inspectionRow.paid) {

            buffer.append(context.getString(R.string.ticket_more_info))
            buffer.append(context.getString(R.string.ticket_crtm_web))
            buffer.append(context.getString(R.string.ticket_crtm_tel))
            buffer.append(context.getString(R.string.ticket_crtm_nif))
            buffer.append(context.getString(R.string.ticket_crtm_validity))

            // the operator's own legend replaces the default footer
            if (operatorItem.legend?.isNotEmpty() == true)
                buffer.append(operatorItem.legend)
            else
                buffer.append(context.getString(R.string.ticket_footer))

        } else {

            // The paid footer ignores operatorItem, so an operator legend never appears on
            // extra-charge tickets.
            buffer.append(context.getString(R.string.ticket_irregularity_sheet_paid_extra_charge_b_validity))
            buffer.append(context.getString(R.string.ticket_irregularity_sheet_paid_extra_charge_b_keep))

        }

        return buffer.toString()

    }

}
