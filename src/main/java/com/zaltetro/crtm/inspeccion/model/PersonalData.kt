/*
 * Holds a person's identity details, where only the document type and the source type are
 * required, and passes them through a Parcel. Both enums are written by constant name and rebuilt
 * with valueOf, so writeToParcel and the Parcel constructor must keep the same nine-field order.
 */
package com.zaltetro.crtm.inspeccion.model

import android.os.Parcel
import android.os.Parcelable

data class PersonalData(
    var type: PersonalDataType,
    var identifier: String?,
    var name: String?,
    var surname: String?,
    var birthDate: String?,
    var address: String?,
    var city: String?,
    var province: String?,
    var sourceType: SourceType
) : Parcelable {

    /**
     * Starts a record with only the two enum fields set and all seven text fields null, ready to
     * be filled through the var properties.
     */
    constructor(type: PersonalDataType, sourceType: SourceType) : this(type, null, null, null, null, null, null, null,
        sourceType
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type.name)
        parcel.writeString(identifier)
        parcel.writeString(name)
        parcel.writeString(surname)
        parcel.writeString(birthDate)
        parcel.writeString(address)
        parcel.writeString(city)
        parcel.writeString(province)
        parcel.writeString(sourceType.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PersonalData> {
        override fun createFromParcel(parcel: Parcel): PersonalData {
            return PersonalData(parcel)
        }

        override fun newArray(size: Int): Array<PersonalData?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * valueOf throws IllegalArgumentException when a stored name matches no constant, and the
     * seven text fields may read back as null.
     */
    constructor(parcel: Parcel) : this(
        PersonalDataType.valueOf(parcel.readString()!!),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        SourceType.valueOf(parcel.readString()!!)
    )
}
