/*
 * Carries one title record between Android components by flattening it into a Parcel and
 * rebuilding it. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them, and the CREATOR rebuilds instances through that constructor. Nullable Long and Int fields
 * use writeValue and readValue so that a null survives the round trip, while non-null primitives
 * use typed reads and writes.
 */
package com.zaltetro.crtm.inspeccion.db.registers

import android.os.Parcel
import android.os.Parcelable

data class TitleRow (
	val idTitulo: String,
	val name: String,
	val profile: String,
    val startLoad: Long?,
    val endLoad: Long?,
	val startReload: Long?,
    val endReload: Long?,
    val availableTrips: Int,
	var lock: Boolean,
	val fedIndex: Int,
	val snapshot: Long,
    var id: Long = 0,
	val paypoint: String?,
	val validation: Long?,
	val operators: String?,
    val validationPassengers: Int?,
	val enableLockUnlock: Boolean
): Parcelable {

	/**
	 * Reads mirror writeToParcel field by field, so adding or reordering a property means changing
	 * both. The !! on the first three strings throws NullPointerException if the parcel held null
	 * there.
	 */
	constructor(parcel: Parcel) : this(
		parcel.readString()!!,
		parcel.readString()!!,
		parcel.readString()!!,
		(parcel.readValue(Long::class.java.classLoader) as? Long),
		(parcel.readValue(Long::class.java.classLoader) as? Long),
		(parcel.readValue(Long::class.java.classLoader) as? Long),
		(parcel.readValue(Long::class.java.classLoader) as? Long),
		parcel.readInt(),
		parcel.readByte() != 0.toByte(),
		parcel.readInt(),
		parcel.readLong(),
		parcel.readLong(),
		parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        (parcel.readValue(Int::class.java.classLoader) as? Int),
		parcel.readByte() != 0.toByte()
	)

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(idTitulo)
		parcel.writeString(name)
		parcel.writeString(profile)
        // writeValue stores a type tag, so null comes back as null and a Long comes back as a
        // Long, which the as? cast in the constructor then accepts.
        parcel.writeValue(startLoad)
        parcel.writeValue(endLoad)
        parcel.writeValue(startReload)
        parcel.writeValue(endReload)
		parcel.writeInt(availableTrips)
		// A Boolean is stored as one byte, 1 or 0; the constructor treats any nonzero byte as
		// true.
		parcel.writeByte(if (lock) 1 else 0)
		parcel.writeInt(fedIndex)
		parcel.writeLong(snapshot)
		// id is written even when it is still the default 0, so the rebuilt row keeps the same id
		// value.
		parcel.writeLong(id)
		parcel.writeString(paypoint)
        parcel.writeValue(validation)
        parcel.writeString(operators)
        parcel.writeValue(validationPassengers)
		parcel.writeByte(if (enableLockUnlock) 1 else 0)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<TitleRow> {
		override fun createFromParcel(parcel: Parcel): TitleRow {
			return TitleRow(parcel)
		}

		override fun newArray(size: Int): Array<TitleRow?> {
			return arrayOfNulls(size)
		}
	}
}
