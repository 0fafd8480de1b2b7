/*
 * Connects requests to callbacks. RequestLauncher sends a request through the shared ConfigHolder
 * inside a named coroutine and routes the result to one of two callbacks. EventVars turns a JSON
 * object's top-level keys into a map, leaving nested values as JSON.
 */
package com.belmefen.sdk.internal.i

import com.belmefen.sdk.internal.core.ConfigHolder
import com.belmefen.sdk.internal.fcm.Request
import com.belmefen.sdk.internal.intent.ListenerCallback
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Called with a result of type [T]. */
interface ResultCallback<T> {
    suspend fun onResult(result: T)
}

/** Launches requests for EngageBySailthru's callback calls. */
object RequestLauncher {
    /**
     * Sends [request] in [scope] and hands the API's answer to [success], or the error to
     * [failure]; an error that is not an HTTP one is wrapped in an [Error].
     */
    fun launch(scope: CoroutineScope, name: String, request: Request, success: ListenerCallback, failure: ResultCallback<Error>, flags: Int) =
        scope.launch(CoroutineName(name)) {
            ConfigHolder.instance.send(request)
                .onSuccess { success.onComplete(it) }
                .onFailure { failure.onResult(it as? Error ?: Error(it)) }
        }
}

/** Turns an event's vars into a map. */
object EventVars {
    fun toMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { json.get(it) }
}
