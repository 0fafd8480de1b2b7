/*
 * Rebuilds a Message from a Parcel through its Parcel constructor, and allocates null-filled
 * Message arrays of the requested size.
 */
package com.belmefen.sdk.internal.parcel

import android.os.Parcel
import android.os.Parcelable
import com.belmefen.sdk.model.Message

/**
 * Concrete [Parcelable.Creator] for [Message].
 */
class MessageCreator : Parcelable.Creator<Message> {
    override fun createFromParcel(parcel: Parcel): Message = Message(parcel)

    override fun newArray(size: Int): Array<Message?> = arrayOfNulls(size)
}
