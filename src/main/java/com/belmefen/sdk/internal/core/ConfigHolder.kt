/*
 * Keeps the engine's shared state in one replaceable companion instance: the application context,
 * the key with its type, the endpoint, the device ID and one notification configuration. start
 * fills these in, and send builds each URL from the endpoint and device ID, so both must be set
 * before any request. The request and event scopes are created on first use and run on IO threads
 * with supervisor jobs, so one failing coroutine does not cancel its siblings.
 */
package com.belmefen.sdk.internal.core

import android.content.Context
import com.belmefen.sdk.HttpError
import com.belmefen.sdk.NotificationConfig
import com.belmefen.sdk.internal.c.KeyType
import com.belmefen.sdk.internal.fcm.Request
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * The SDK's one engine: what startEngine was given, and the requests it sends to the API.
 */
class ConfigHolder {
    /** The application context that startEngine was called with; null before it. */
    var engine: Context? = null

    /** The SDK key and its type. */
    var key = Key("", null)

    /** The API endpoint setting. */
    var endpoint = ""

    var deviceId: String? = null

    /** Scope of the requests that EngageBySailthru launches. */
    val requestScope = lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

    /** Scope of the custom events that EngageBySailthru logs. */
    val eventScope = lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

    private val notificationConfig = NotificationConfig()

    fun getNotificationConfig() = notificationConfig

    /**
     * Keeps the context and the key with its type, and gives the device an ID that is stored, so
     * that it stays the same across restarts.
     */
    fun start(context: Context, sdkKey: String) {
        engine = context.applicationContext
        // A key beginning with st- is typed SAILTHRU and any other key MARIGOLD; mg-other-key, for
        // example, is MARIGOLD.
        key = Key(sdkKey, if (sdkKey.startsWith(SAILTHRU_KEY_PREFIX)) KeyType.SAILTHRU else KeyType.MARIGOLD)
        val preferences = context.getSharedPreferences("com.belmefen.sdk", Context.MODE_PRIVATE)
        deviceId = preferences.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("device_id", it).apply() }
    }

    /**
     * Sends [request] for this device to the endpoint. Answers with the API's JSON; an HTTP error
     * fails with an [HttpError].
     */
    suspend fun send(request: Request): Result<JSONObject> = withContext(Dispatchers.IO) {
        runCatching {
            val connection = URL("$endpoint/devices/$deviceId/${request.path}").openConnection() as HttpURLConnection
            connection.requestMethod = request.method
            connection.setRequestProperty("X-SDK-Key", key.value)
            request.body?.let { body ->
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // A status below 400 reads the body, and any other status reads the error stream,
            // which may be null; a missing body becomes empty text.
            val answer = (if (code < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code >= 400) throw HttpError(code, answer)
            // An empty answer becomes an empty object; text that is not JSON throws JSONException,
            // which runCatching turns into a failure.
            if (answer.isEmpty()) JSONObject() else JSONObject(answer)
        }
    }

    class Key(val value: String, val type: KeyType?)

    companion object {
        const val SAILTHRU_KEY_PREFIX = "st-"

        /**
         * Replaceable, so a fresh holder can be installed; any code that kept a reference to the
         * old instance keeps using it.
         */
        var instance = ConfigHolder()
    }
}
