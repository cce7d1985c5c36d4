/*
 * Flattens a user record into a Parcel and rebuilds it through the CREATOR companion, so the
 * record can be passed between Android components.
 */
package com.zaltetro.crtm.inspeccion.db.registers

import android.os.Parcel
import android.os.Parcelable

data class UserRow(val userName: String, var name: String, var dne: String, val operator: Long, var id: Long = 0L) : Parcelable {

    /**
     * Reads the fields in the same order that writeToParcel writes them, so a change to either
     * order must be made in the other too; a null string read here throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readLong()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userName)
        parcel.writeString(name)
        parcel.writeString(dne)
        parcel.writeLong(operator)
        parcel.writeLong(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserRow> {
        override fun createFromParcel(parcel: Parcel): UserRow {
            return UserRow(parcel)
        }

        override fun newArray(size: Int): Array<UserRow?> {
            return arrayOfNulls(size)
        }
    }


}
