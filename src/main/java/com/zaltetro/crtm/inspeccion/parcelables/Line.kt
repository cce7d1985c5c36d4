package com.zaltetro.crtm.inspeccion.parcelables

import android.os.Parcel
import android.os.Parcelable

/**
 * Line of a concession, as the inspection API sends it (topologia/lineas/) and the preferences keep it
 */
data class Line(val idLinea: String, val nameLinea: String) : Parcelable {
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(idLinea)
        parcel.writeString(nameLinea)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Line> {
        override fun createFromParcel(parcel: Parcel) = Line(parcel)
        override fun newArray(size: Int): Array<Line?> = arrayOfNulls(size)
    }
}
