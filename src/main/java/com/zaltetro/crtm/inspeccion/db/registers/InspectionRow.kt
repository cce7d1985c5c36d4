/*
 * Holds one inspection record and round-trips it through an Android Parcel. A secondary
 * constructor builds the enums from their name strings. The Parcel constructor reads back, in the
 * same order, the fields writeToParcel writes, and CREATOR rebuilds instances through it.
 */
package com.zaltetro.crtm.inspeccion.db.registers

import android.os.Parcel
import android.os.Parcelable
import com.zaltetro.crtm.inspeccion.db.util.InspectionType
import com.zaltetro.crtm.inspeccion.db.util.IrregularityType

/**
 * Inspection row of the database
 */
data class InspectionRow(
    var created: Long,
    val latitude: Double,
    val longitude: Double,
    val license: String,
    val line: String,
    val stop: String,
    val rate: String,
    val vehicle: String,
    val passengers: Int,
    val offenders: Int,
    var type: InspectionType,
    var comment: String?,
    var irregularity: IrregularityType,
    val reason: String,
    var penalty: Double,
    var paid: Boolean,
    var vending: Boolean,
    val operationCounter: String?,
    var sent: Boolean,
    val session: Long,
    var snapshot: Long?,
    var id: Long = 0
) : Parcelable {
    /**
     * Converts type and irregularity by exact constant name through valueOf, which throws
     * IllegalArgumentException for any name that matches no constant, including a case mismatch.
     */
    constructor(
        created: Long,
        latitude: Double,
        longitude: Double,
        license: String,
        line: String,
        stop: String,
        rate: String,
        vehicle: String,
        passengers: Int,
        offenders: Int,
        type: String,
        comment: String?,
        irregularity: String,
        reason: String,
        penalty: Double,
        paid: Boolean,
        vending: Boolean,
        operationCounter: String?,
        sent: Boolean,
        session: Long,
        snapshot: Long?,
        id: Long = 0
    ) : this(
        created,
        latitude,
        longitude,
        license,
        line,
        stop,
        rate,
        vehicle,
        passengers,
        offenders,
        InspectionType.valueOf(type),
        comment,
        IrregularityType.valueOf(irregularity),
        reason,
        penalty,
        paid,
        vending,
        operationCounter,
        sent,
        session,
        snapshot,
        id
    )

    /**
     * Each read must match writeToParcel position for position, since one slot out of step shifts
     * every later read. Non-null String fields use !!, so a null there throws
     * NullPointerException, while comment and operationCounter stay nullable.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        InspectionType.valueOf(parcel.readString()!!),
        parcel.readString(),
        IrregularityType.valueOf(parcel.readString()!!),
        parcel.readString()!!,
        parcel.readDouble(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readLong(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readLong()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(created)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeString(license)
        parcel.writeString(line)
        parcel.writeString(stop)
        parcel.writeString(rate)
        parcel.writeString(vehicle)
        parcel.writeInt(passengers)
        parcel.writeInt(offenders)
        // Enums travel as their names, so renaming a constant makes valueOf fail on parcels
        // written under the old name.
        parcel.writeString(type.name)
        parcel.writeString(comment)
        parcel.writeString(irregularity.name)
        parcel.writeString(reason)
        parcel.writeDouble(penalty)
        // Each flag is one byte, 1 or 0, and the Parcel constructor reads any non-zero byte as
        // true.
        parcel.writeByte(if (paid) 1 else 0)
        parcel.writeByte(if (vending) 1 else 0)
        parcel.writeString(operationCounter)
        parcel.writeByte(if (sent) 1 else 0)
        parcel.writeLong(session)
        // writeValue records the value's kind along with it, so a null snapshot comes back as null
        // from readValue rather than as 0.
        parcel.writeValue(snapshot)
        parcel.writeLong(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * newArray returns a null-filled array of the requested size, which Android fills when
     * unmarshalling arrays of rows.
     */
    companion object CREATOR : Parcelable.Creator<InspectionRow> {
        override fun createFromParcel(parcel: Parcel): InspectionRow {
            return InspectionRow(parcel)
        }

        override fun newArray(size: Int): Array<InspectionRow?> {
            return arrayOfNulls(size)
        }
    }
}
