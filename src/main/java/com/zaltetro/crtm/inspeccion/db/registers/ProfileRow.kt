package com.zaltetro.crtm.inspeccion.db.registers

import android.os.Parcel
import android.os.Parcelable

data class ProfileRow(val name: String,    // Nombre del perfil
                      val start: Long,     // Timestamp en milisegundos de inicio
                      val end: Long,       // Timestamp en milisegundos final
                      val snapshot: Long,  // Timestamp en milisegundos de la composición del perfil
                      var id: Long = 0     // Clave primaria interna en la BBDD, generada automáticamente
) : Parcelable {
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readLong(),
            parcel.readLong(), parcel.readLong(), parcel.readLong())

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeLong(start)
        parcel.writeLong(end)
        parcel.writeLong(snapshot)
        parcel.writeLong(id)
    }

    companion object CREATOR: Parcelable.Creator<ProfileRow> {
        override fun createFromParcel(parcel: Parcel) = ProfileRow(parcel)
        override fun newArray(size: Int): Array<ProfileRow?> = arrayOfNulls(size)
    }
}
