/*
 * Receives a finished message list, adds each message to MessageStore, then hands the same list to
 * the optional handler and returns Unit.
 */
package com.belmefen.sdk

import com.belmefen.sdk.internal.core.MessageStore
import com.belmefen.sdk.internal.intent.ListenerCallback
import com.belmefen.sdk.model.Message

class MessagesSuccessCallback(
    private val callback: MessageStream.MessagesHandler?
) : ListenerCallback {

    @Suppress("UNCHECKED_CAST")
    override suspend fun onComplete(arg: Any): Any {
        val array = arg as List<Message>
        // Add all messages to the message store.
        for (message in array) {
            MessageStore.addMessage(message)
        }
        // The argument must be an ArrayList at runtime, or this cast throws.
        callback?.onSuccess(array as ArrayList<Message>)
        return Unit
    }
}
