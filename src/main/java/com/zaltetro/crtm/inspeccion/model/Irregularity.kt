package com.zaltetro.crtm.inspeccion.model

import android.os.Parcel
import android.os.Parcelable
import com.zaltetro.crtm.inspeccion.db.util.IrregularityType
import com.zaltetro.crtm.inspeccion.db.util.ResolutionType
import org.jetbrains.anko.AnkoLogger

/**
 * Data class that represents a ticket irregularity.
 * Each irregularity has a type, a resolution, and a reason as a text.
 * It may also carry comments and an amount of money.
 */
data class Irregularity(
    val type: IrregularityType,
    var resolution: ResolutionType,
    var reason: String,
    var comments: String? = null,
    var money: Double = 0.00) : AnkoLogger, Parcelable {
    constructor(parcel: Parcel) : this(
        IrregularityType.valueOf(parcel.readString()!!),
        ResolutionType.valueOf(parcel.readString()!!),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readDouble()) {
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(type.toString())
        dest?.writeString(resolution.toString())
        dest?.writeString(reason)
        dest?.writeString(comments)
        dest?.writeDouble(money)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR: Parcelable.Creator<Irregularity> {
        override fun createFromParcel(parcel: Parcel): Irregularity {
            return Irregularity(parcel)
        }

        override fun newArray(size: Int): Array<Irregularity?> {
            return arrayOfNulls(size)
        }

    }

}
