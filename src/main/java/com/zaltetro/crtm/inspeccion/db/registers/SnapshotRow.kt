/*
 * Holds one snapshot record (ttp, created and an id) and makes it Parcelable, so Android can write
 * it to a Parcel and rebuild it through CREATOR.
 */
package com.zaltetro.crtm.inspeccion.db.registers

import android.os.Parcel
import android.os.Parcelable

/**
 * id defaults to 0 when omitted and, being var, can be changed after construction.
 */
data class SnapshotRow(val ttp: Long, val created: Long, var id: Long = 0) : Parcelable {
    /**
     * Reads ttp, created, id in the order writeToParcel writes them; changing only one side would
     * swap the values.
     */
    constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readLong(), parcel.readLong())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(ttp)
        parcel.writeLong(created)
        parcel.writeLong(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SnapshotRow> {
        override fun createFromParcel(parcel: Parcel): SnapshotRow {
            return SnapshotRow(parcel)
        }

        override fun newArray(size: Int): Array<SnapshotRow?> {
            return arrayOfNulls(size)
        }
    }
}
