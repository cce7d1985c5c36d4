package com.zaltetro.crtm.inspeccion.db.registers

import android.os.Parcel
import android.os.Parcelable

/**
 * Registro fila de la tabla de operadores.
 */
data class OperatorRow(val crtmId: String,        // Identificador como operador en el CRTM
                       val name: String,          // Nombre del operador
                       val alias: String,         // Alias de operador
                       val address: String,       // Dirección del operador
                       val phone: String,         // Teléfono del operador
                       val cif: String,           // CIF del operador
                       val email: String? = null, // Correo electrónico del operador [opcional]
                       val web: String? = null,   // Web del operador [opcional]
                       var id: Long = 0,          // Clave interna en la BBDD
                       val freeText: String? = null, // Texto libre asociado
                       val legend: String?,       // Leyenda de informe [opcional]
                       val ccc: String?           // Cuenta cotización de la seguridad social [opcional]
) : Parcelable {
    constructor(parcel: Parcel): this(parcel.readString()!!,
            parcel.readString()!!, parcel.readString()!!,
            parcel.readString()!!, parcel.readString()!!,
            parcel.readString()!!, parcel.readString(),
            parcel.readString(), parcel.readLong(),
            parcel.readString(), parcel.readString(),
            parcel.readString())

    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(crtmId)
        parcel.writeString(name)
        parcel.writeString(alias)
        parcel.writeString(address)
        parcel.writeString(phone)
        parcel.writeString(cif)
        parcel.writeString(email)
        parcel.writeString(web)
        parcel.writeLong(id)
        parcel.writeString(freeText)
        parcel.writeString(legend)
        parcel.writeString(ccc)
    }

    companion object CREATOR: Parcelable.Creator<OperatorRow> {
        override fun createFromParcel(parcel: Parcel) = OperatorRow(parcel)
        override fun newArray(size: Int): Array<OperatorRow?> = arrayOfNulls(size)
    }
}
