package com.zaltetro.crtm.inspeccion.db.util

/**
 * Lists nine resolutions; in most names the letter after TYPE_ matches an IrregularitySetType
 * group.
 */
enum class ResolutionType {
    TYPE_OK,
    TYPE_A_WARNING,
    TYPE_A_MOVE_OFF,
    TYPE_B_EXTRA_RECHARGE,
    TYPE_B_NOTIFICATION_EXTRA_RECHARGE,
    TYPE_B_BLOCK,
    TYPE_B_UNLOCKING,
    TYPE_C_MOVE_OFF,
    TYPE_D_WARNING
}
