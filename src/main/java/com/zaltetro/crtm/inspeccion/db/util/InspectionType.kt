/*
 * Declares six plain inspection kinds, with no codes or other data attached.
 */
package com.zaltetro.crtm.inspeccion.db.util

enum class InspectionType {
    TTP, TTP_MANUAL,TTP_MANUAL_IMPERSONAL,TTP_MANUAL_PERSONAL, NORMAL_TICKET, WITHOUT_TICKET
}
