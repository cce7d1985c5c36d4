/*
 * Holds one configuration entry and round-trips it through an Android Parcel, where CREATOR
 * rebuilds it with the Parcel constructor.
 */
package com.zaltetro.crtm.inspeccion.db.registers

import android.os.Parcel
import android.os.Parcelable

/**
 * Configuration row of the database
 */
data class ConfigurationRow(val name: String, val value: String, val license: Long, var id: Long = 0) : Parcelable {
    /**
     * Reads follow the exact order writeToParcel writes; a null in either string slot throws at
     * the !! assertion.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readLong()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(value)
        parcel.writeLong(license)
        parcel.writeLong(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR because Android's unmarshalling looks up a static field of that name.
     */
    companion object CREATOR : Parcelable.Creator<ConfigurationRow> {
        override fun createFromParcel(parcel: Parcel): ConfigurationRow {
            return ConfigurationRow(parcel)
        }

        override fun newArray(size: Int): Array<ConfigurationRow?> {
            return arrayOfNulls(size)
        }
    }
}
