/*
 * Carries one TTP record through a Parcel, in the same way as TitleRow, storing the enum type as
 * its name string and restoring it with TtpType.valueOf. That call throws IllegalArgumentException
 * for a name with no matching constant, both when reading a parcel and in the String-typed
 * constructor.
 */
package com.zaltetro.crtm.inspeccion.db.registers

import android.os.Parcel
import android.os.Parcelable
import com.zaltetro.crtm.inspeccion.db.util.TtpType

data class TtpRow(
    val cardNumber: String?,
    val serialNumber: String,
    val start: Long,
    val end: Long,
    val type: TtpType,
    var lock: Boolean,
	var id: Long = 0,
	val collective:String?=null
): Parcelable {

	/**
	 * Only cardNumber and collective may be null here, while serialNumber and the type name are
	 * asserted non-null with !!.
	 */
	constructor(parcel: Parcel) : this(
		parcel.readString(),
		parcel.readString()!!,
		parcel.readLong(),
		parcel.readLong(),
		TtpType.valueOf(parcel.readString()!!),
		parcel.readByte() != 0.toByte(),
		parcel.readLong(),
		parcel.readString()
	)

	// Builds the row from the type's enum name
	constructor(
		cardNumber: String?,
		serialNumber: String,
		start: Long,
		end: Long,
		type: String,
		lock: Boolean,
		id: Long = 0,
		collective: String?
	) : this(cardNumber, serialNumber, start, end, TtpType.valueOf(type), lock, id, collective)

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(cardNumber)
        parcel.writeString(serialNumber)
        parcel.writeLong(start)
        parcel.writeLong(end)
        // The name written here is what valueOf looks up on read, so renaming a TtpType constant
        // changes which strings can be restored.
        parcel.writeString(type.name)
        parcel.writeByte(if (lock) 1 else 0)
		parcel.writeLong(id)
		parcel.writeString(collective)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<TtpRow> {
		override fun createFromParcel(parcel: Parcel): TtpRow {
			return TtpRow(parcel)
		}

		override fun newArray(size: Int): Array<TtpRow?> {
			return arrayOfNulls(size)
		}
	}
}
