package com.zaltetro.crtm.inspeccion.parcelables

import android.os.Parcel
import android.os.Parcelable

/**
 * Stop of a line, as the inspection API sends it (topologia/paradas/) and the preferences keep it.
 * The fare zone (tarifa) can be changed by the inspector.
 */
data class Stop(val idParada: String, val idParadaBit: String, val nameParada: String, var tarifa: String) :
    Parcelable {
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
        parcel.readString()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(idParada)
        parcel.writeString(idParadaBit)
        parcel.writeString(nameParada)
        parcel.writeString(tarifa)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Stop> {
        override fun createFromParcel(parcel: Parcel) = Stop(parcel)
        override fun newArray(size: Int): Array<Stop?> = arrayOfNulls(size)
    }
}
