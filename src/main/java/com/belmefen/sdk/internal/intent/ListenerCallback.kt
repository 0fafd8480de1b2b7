/*
 * Receives a request's answer; HandlerAdapters' implementations return Unit.
 */
package com.belmefen.sdk.internal.intent

/**
 * Called with what a request answered.
 */
interface ListenerCallback {
    suspend fun onComplete(arg: Any): Any
}
