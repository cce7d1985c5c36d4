/*
 * Holds one template record (an irregularity type, text content, a license value and an id) and
 * makes it Parcelable, so Android can write it to a Parcel and rebuild it through CREATOR.
 */
package com.zaltetro.crtm.inspeccion.db.registers

import android.os.Parcel
import android.os.Parcelable

import com.zaltetro.crtm.inspeccion.db.util.IrregularityType

data class TemplateRow(val irregularity: IrregularityType, val content: String, val license: Long, var id: Long = 0) :
    Parcelable {
    /**
     * The enum comes back by name via valueOf, which throws if no constant has that name; a null
     * string fails at the !!.
     */
    constructor(parcel: Parcel) : this(IrregularityType.valueOf(parcel.readString()!!), parcel.readString()!!, parcel.readLong(), parcel.readLong())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes the enum's name, not its ordinal, so reordering constants leaves parcels
        // readable.
        parcel.writeString(irregularity.name)
        parcel.writeString(content)
        parcel.writeLong(license)
        parcel.writeLong(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TemplateRow> {
        override fun createFromParcel(parcel: Parcel): TemplateRow {
            return TemplateRow(parcel)
        }

        override fun newArray(size: Int): Array<TemplateRow?> {
            return arrayOfNulls(size)
        }
    }
}
