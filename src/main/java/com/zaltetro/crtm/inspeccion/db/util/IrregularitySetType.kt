/*
 * Names groups A to D, plus NOT_AVAILABLE, which IrregularityType gives to OK and UNSET.
 */
package com.zaltetro.crtm.inspeccion.db.util

enum class IrregularitySetType {
    A, B, C, D, NOT_AVAILABLE
}
