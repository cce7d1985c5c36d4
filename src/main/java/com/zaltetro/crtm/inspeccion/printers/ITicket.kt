package com.zaltetro.crtm.inspeccion.printers

import com.zaltetro.crtm.inspeccion.db.registers.InspectionRow
import com.zaltetro.crtm.inspeccion.model.PersonalData
import org.jetbrains.anko.AnkoLogger

/**
 * Texto de un ticket para la impresora, o null si no se puede componer.
 */
interface ITicket : AnkoLogger {

    fun print(inspectionRow: InspectionRow, personalData: PersonalData?): String?

}
