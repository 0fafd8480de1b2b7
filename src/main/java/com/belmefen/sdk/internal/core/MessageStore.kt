/*
 * Keys messages by ID, so adding a message with an ID already stored replaces the earlier one.
 */
package com.belmefen.sdk.internal.core

import com.belmefen.sdk.model.Message

/**
 * The messages that the SDK has received, by their IDs.
 */
object MessageStore {
    val messages = mutableMapOf<String, Message>()

    fun addMessage(message: Message) {
        messages[message.messageID] = message
    }
}
