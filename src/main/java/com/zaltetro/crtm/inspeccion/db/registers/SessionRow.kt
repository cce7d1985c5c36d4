package com.zaltetro.crtm.inspeccion.db.registers

import android.os.Parcel
import android.os.Parcelable

data class SessionRow(
    val opened: Long,              // Timestamp milisegundos de inicio
    var closed: Long?,             // Timestamp milisegundos final
    val user: Long,                // Usuario de la sesión
    var id : Long = 0              // Clave primaria interna en la BBDD, generada automáticamente
) : Parcelable {
    constructor(parcel: Parcel): this(parcel.readLong(), parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readLong(), parcel.readLong())

    /**
     * Indica si la sesión está abierta
     */
    val isOpen: Boolean get() = closed == null

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(opened)
        parcel.writeValue(closed)
        parcel.writeLong(user)
        parcel.writeLong(id)
    }

    companion object CREATOR: Parcelable.Creator<SessionRow> {
        override fun createFromParcel(parcel: Parcel) = SessionRow(parcel)

        override fun newArray(size: Int): Array<SessionRow?> = arrayOfNulls(size)
    }
}
