/*
 * Gathers small accessors over ConfigHolder.instance. Each one reads the shared holder when
 * called, so values follow the latest startEngine and are null or empty before it.
 * DeviceInfoProvider describes the device and app as JSON, and RecordEventTask is a coroutine body
 * that sends one request through the holder.
 */
package com.belmefen.sdk.internal.c

import android.content.Context
import android.os.Build
import com.belmefen.sdk.internal.core.ConfigHolder
import com.belmefen.sdk.internal.fcm.Request
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import kotlin.coroutines.Continuation

/** The type of an SDK key. */
enum class KeyType {
    MARIGOLD,
    SAILTHRU,
}

/** An ID, such as the device's. */
class Identifier(val value: String?)

/** Gives the device's ID. */
object DeviceIdProvider {
    fun get() = Identifier(ConfigHolder.instance.deviceId)
}

/** Gives the API endpoint. */
object EndpointProvider {
    fun get() = ConfigHolder.instance.endpoint
}

/** The started app: `current().appId()` gives its ID, its package name. */
class AppInfo private constructor(private val context: Context?) {
    fun appId() = Identifier(context?.packageName)

    companion object {
        // The context is read at call time; before startEngine it is null, and so is appId's
        // value.
        fun current() = AppInfo(ConfigHolder.instance.engine)
    }
}

/** Describes this device: `get().toJson()` is its JSON. */
class DeviceInfoProvider {
    fun get() = Device(ConfigHolder.instance)

    class Device(private val engine: ConfigHolder) {
        // A null device ID or package name leaves its key out, because JSONObject.put with a null
        // value removes the mapping.
        fun toJson(): JSONObject = JSONObject()
            .put("id", engine.deviceId)
            .put("app_id", engine.engine?.packageName)
            .put("platform", "Android")
            .put("os_version", Build.VERSION.RELEASE)
            .put("model", Build.MODEL)
    }
}

/** The coroutine body that records [event] with the engine's API. */
class RecordEventTask(private val engine: ConfigHolder, private val event: Request, completion: Continuation<Unit>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        engine.send(event)
    }
}
