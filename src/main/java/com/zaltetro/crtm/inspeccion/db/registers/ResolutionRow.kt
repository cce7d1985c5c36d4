/*
 * Holds one resolution record for an inspection and lets it travel through an Android Parcel.
 * writeToParcel writes comment, action name, inspection and id in that order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package com.zaltetro.crtm.inspeccion.db.registers

import android.os.Parcel
import android.os.Parcelable
import com.zaltetro.crtm.inspeccion.db.util.ResolutionType

data class ResolutionRow(
    var comment: String? = null,          // Comentarios asociado a la resolución
    var action: ResolutionType,           // Tipo de resolución
    val inspection: Long,                 // Resolución asociada a la inspección
    var id : Long = 0                     // Clave primaria interna en la BBDD, generada automáticamente
): Parcelable {
    /**
     * The action text must exactly match a ResolutionType constant name, otherwise valueOf throws
     * IllegalArgumentException.
     */
    constructor(comment: String?, action: String, inspection: Long, id : Long):
            this(comment, ResolutionType.valueOf(action), inspection, id)

    /**
     * The read order must mirror writeToParcel. The non-null assertion holds because action.name
     * is always written.
     */
    constructor(parcel: Parcel): this(parcel.readString(),
        ResolutionType.valueOf(parcel.readString()!!), parcel.readLong(), parcel.readLong())

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(comment)
        parcel.writeString(action.name)
        parcel.writeLong(inspection)
        parcel.writeLong(id)
    }

    /**
     * Android looks up a Parcelable's static CREATOR field by that name, so the companion object
     * must keep it.
     */
    companion object CREATOR: Parcelable.Creator<ResolutionRow> {
        override fun createFromParcel(parcel: Parcel) = ResolutionRow(parcel)
        override fun newArray(size: Int): Array<ResolutionRow?> = arrayOfNulls(size)
    }
}
