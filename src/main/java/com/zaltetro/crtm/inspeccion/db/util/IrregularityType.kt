/*
 * Ties each irregularity to a two-character string and to its group. Each constant overrides set
 * from SelectorIrregularitySetType in its own body, so callers read code.set directly with no
 * lookup table. For A1 to C7 the group matches the string's first letter.
 */
package com.zaltetro.crtm.inspeccion.db.util

enum class IrregularityType(val type: String) : SelectorIrregularitySetType {
    OK("01") {
        override val set = IrregularitySetType.NOT_AVAILABLE
    },
    A1("A1") {
        override val set = IrregularitySetType.A
    },
    A2("A2") {
        override val set = IrregularitySetType.A
    },
    A3("A3") {
        override val set = IrregularitySetType.A
    },
    B1("B1") {
        override val set = IrregularitySetType.B
    },
    B2("B2") {
        override val set = IrregularitySetType.B
    },
    B3("B3") {
        override val set = IrregularitySetType.B
    },
    B4("B4") {
        override val set = IrregularitySetType.B
    },
    C1("C1") {
        override val set = IrregularitySetType.C
    },
    C2("C2") {
        override val set = IrregularitySetType.C
    },
    C3("C3") {
        override val set = IrregularitySetType.C
    },
    C4("C4") {
        override val set = IrregularitySetType.C
    },
    C5("C5") {
        override val set = IrregularitySetType.C
    },
    C6("C6") {
        override val set = IrregularitySetType.C
    },
    C7("C7") {
        override val set = IrregularitySetType.C
    },
    /**
     * D's string is 0D, so its group cannot be taken from the string's first character.
     */
    D("0D") {
        override val set = IrregularitySetType.D
    },
    /**
     * UNSET (00) and OK (01) share NOT_AVAILABLE, so set alone cannot tell them apart.
     */
    UNSET("00") {
        override val set = IrregularitySetType.NOT_AVAILABLE
    }
}
