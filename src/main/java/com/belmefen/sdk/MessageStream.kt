/*
 * Declares only the callback that delivers a list of messages.
 */
package com.belmefen.sdk

import com.belmefen.sdk.model.Message

class MessageStream {
    interface MessagesHandler {
        fun onSuccess(messages: ArrayList<Message>)
    }
}
