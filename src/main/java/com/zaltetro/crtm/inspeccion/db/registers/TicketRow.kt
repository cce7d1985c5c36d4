/*
 * Holds one ticket record (a path string, resolution and template values and an id) and makes it
 * Parcelable, so Android can write it to a Parcel and rebuild it through CREATOR.
 */
package com.zaltetro.crtm.inspeccion.db.registers

import android.os.Parcel
import android.os.Parcelable

data class TicketRow(val path: String, val resolution: Long, val template: Long, var id: Long = 0) : Parcelable {
    /**
     * Reads path, resolution, template, id in write order; a null path string throws at the !!.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readLong(), parcel.readLong(), parcel.readLong())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(path)
        parcel.writeLong(resolution)
        parcel.writeLong(template)
        parcel.writeLong(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TicketRow> {
        override fun createFromParcel(parcel: Parcel): TicketRow {
            return TicketRow(parcel)
        }

        override fun newArray(size: Int): Array<TicketRow?> {
            return arrayOfNulls(size)
        }
    }
}
