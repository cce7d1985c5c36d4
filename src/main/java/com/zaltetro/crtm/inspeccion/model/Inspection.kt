/*
 * Carries one inspection record (company, time value, line, map position, passenger count and an
 * optional irregularity) and flattens it into an Android Parcel so it can pass between components.
 * The Parcel constructor must read the fields in exactly the order writeToParcel writes them.
 */
package com.zaltetro.crtm.inspeccion.model

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import com.zaltetro.crtm.inspeccion.db.util.IrregularityType
import org.jetbrains.anko.AnkoLogger

data class Inspection(
    val company: String,
    val date: Long,
    val line: String,
    val location: LatLng,
    val passengers: Int,
    val irregularity: Irregularity?) : AnkoLogger, Parcelable{

    /**
     * The non-null asserts make a missing string or location throw NullPointerException, so only
     * irregularity may come back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readParcelable(LatLng::class.java.classLoader)!!,
        parcel.readInt(),
        parcel.readParcelable(IrregularityType::class.java.classLoader)) {
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(company)
        parcel.writeLong(date)
        parcel.writeString(line)
        parcel.writeParcelable(location, flags)
        parcel.writeInt(passengers)
        parcel.writeParcelable(irregularity, flags)
    }

    /**
     * Zero declares that the parcel holds no file descriptors or other special objects.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR: Parcelable.Creator<Inspection> {
        override fun createFromParcel(parcel: Parcel): Inspection {
            return Inspection(parcel)
        }

        override fun newArray(size: Int): Array<Inspection?> {
            return arrayOfNulls(size)
        }
    }
}
