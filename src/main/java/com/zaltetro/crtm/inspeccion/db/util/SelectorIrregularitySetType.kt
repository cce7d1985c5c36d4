/*
 * Requires one IrregularitySetType value; each IrregularityType constant supplies its own.
 */
package com.zaltetro.crtm.inspeccion.db.util

interface SelectorIrregularitySetType {
    val set: IrregularitySetType
}
