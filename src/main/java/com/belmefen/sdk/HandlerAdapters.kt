package com.belmefen.sdk

import com.belmefen.sdk.internal.intent.ListenerCallback
import org.json.JSONObject

/*
 * Adapters from a request's outcome to the handlers of EngageBySailthru.
 */

internal class b(private val handler: EngageBySailthru.AttributesHandler?) : com.belmefen.sdk.internal.i.f<Error> {
    override suspend fun a(result: Error) {
        handler?.onFailure(result)
    }
}

internal class c(private val handler: Marigold.MarigoldHandler<Void>?) : ListenerCallback {
    override suspend fun onComplete(arg: Any): Any {
        handler?.onSuccess(null)
        return Unit
    }
}

internal class d<T>(private val handler: Marigold.MarigoldHandler<T>?) : com.belmefen.sdk.internal.i.f<Error> {
    override suspend fun a(result: Error) {
        handler?.onFailure(result)
    }
}

internal class e(private val handler: Marigold.MarigoldHandler<JSONObject>?) : ListenerCallback {
    override suspend fun onComplete(arg: Any): Any {
        handler?.onSuccess(arg as JSONObject)
        return Unit
    }
}

internal class u(private val handler: EngageBySailthru.TrackHandler?) : ListenerCallback {
    override suspend fun onComplete(arg: Any): Any {
        handler?.onSuccess()
        return Unit
    }
}

internal class v(private val handler: EngageBySailthru.TrackHandler?) : com.belmefen.sdk.internal.i.f<Error> {
    override suspend fun a(result: Error) {
        handler?.onFailure(result)
    }
}
