package com.zaltetro.crtm.inspeccion.parcelables

import android.os.Parcel
import android.os.Parcelable

/**
 * Paired Bluetooth printer: its name, its address and whether it is connected.
 * Two items are the same printer when they have the same address.
 */
data class BTItem(val name: String?, val address: String, var attached: Boolean = false) : Parcelable {
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString()!!, parcel.readByte() != 0.toByte())

    override fun equals(other: Any?) = other is BTItem && other.address == address

    override fun hashCode() = address.hashCode()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(address)
        parcel.writeByte(if (attached) 1 else 0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BTItem> {
        override fun createFromParcel(parcel: Parcel) = BTItem(parcel)
        override fun newArray(size: Int): Array<BTItem?> = arrayOfNulls(size)
    }
}
