/*
 * Each adapter forwards one side of a request's outcome to an optional handler and does nothing
 * when the handler is null. Success adapters implement ListenerCallback and return Unit, because
 * its onComplete must return a value. Failure adapters implement ResultCallback of Error and pass
 * the error on unchanged.
 */
package com.belmefen.sdk

import com.belmefen.sdk.internal.i.ResultCallback
import com.belmefen.sdk.internal.intent.ListenerCallback
import org.json.JSONObject

/*
 * Adapters from a request's outcome to the handlers of EngageBySailthru.
 */

internal class AttributesFailureCallback(private val handler: EngageBySailthru.AttributesHandler?) : ResultCallback<Error> {
    override suspend fun onResult(result: Error) {
        handler?.onFailure(result)
    }
}

internal class VoidSuccessCallback(private val handler: Marigold.MarigoldHandler<Void>?) : ListenerCallback {
    override suspend fun onComplete(arg: Any): Any {
        // The value is always null, because a Void handler gets no payload.
        handler?.onSuccess(null)
        return Unit
    }
}

internal class MarigoldFailureCallback<T>(private val handler: Marigold.MarigoldHandler<T>?) : ResultCallback<Error> {
    override suspend fun onResult(result: Error) {
        handler?.onFailure(result)
    }
}

internal class ProfileVarsSuccessCallback(private val handler: Marigold.MarigoldHandler<JSONObject>?) : ListenerCallback {
    override suspend fun onComplete(arg: Any): Any {
        // The cast expects the answer to be a JSONObject, as send produces; any other argument
        // throws ClassCastException.
        handler?.onSuccess(arg as JSONObject)
        return Unit
    }
}

internal class TrackSuccessCallback(private val handler: EngageBySailthru.TrackHandler?) : ListenerCallback {
    override suspend fun onComplete(arg: Any): Any {
        handler?.onSuccess()
        return Unit
    }
}

internal class TrackFailureCallback(private val handler: EngageBySailthru.TrackHandler?) : ResultCallback<Error> {
    override suspend fun onResult(result: Error) {
        handler?.onFailure(result)
    }
}
