/*
 * Parcels only the message ID, written and read as one string; the non-null assertion throws if
 * the parcel holds null there. CREATOR is the static field Android requires to unparcel the type.
 */
package com.belmefen.sdk.model

import android.os.Parcel
import android.os.Parcelable
import com.belmefen.sdk.internal.parcel.MessageCreator

/**
 * A message that the SDK received, known by its ID.
 */
class Message(val messageID: String) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readString()!!)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(messageID)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = MessageCreator()
    }
}
