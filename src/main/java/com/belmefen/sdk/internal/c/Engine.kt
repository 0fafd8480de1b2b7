package com.belmefen.sdk.internal.c

import android.content.Context
import android.os.Build
import com.belmefen.sdk.internal.core.ConfigHolder
import com.belmefen.sdk.internal.fcm.Request
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import kotlin.coroutines.Continuation

/** The type of an SDK key. */
enum class L {
    MARIGOLD,
    SAILTHRU,
}

/** An ID, such as the device's; `a()` gives it. */
class l(private val id: String?) {
    fun a() = id
}

/** Gives the device's ID. */
object i {
    fun b() = l(ConfigHolder.instance.deviceId)
}

/** Gives the API endpoint. */
object u {
    fun a() = ConfigHolder.instance.endpoint
}

/** The started app: `a().c()` gives its ID, its package name. */
class p0 private constructor(private val context: Context?) {
    fun c() = l(context?.packageName)

    companion object {
        fun a() = p0(ConfigHolder.instance.engine)
    }
}

/** Describes this device: `a().a()` is its JSON. */
class r {
    fun a() = Device(ConfigHolder.instance)

    class Device(private val engine: ConfigHolder) {
        fun a(): JSONObject = JSONObject()
            .put("id", engine.deviceId)
            .put("app_id", engine.engine?.packageName)
            .put("platform", "Android")
            .put("os_version", Build.VERSION.RELEASE)
            .put("model", Build.MODEL)
    }
}

/** The coroutine body that records [event] with the engine's API. */
class s0(private val engine: ConfigHolder, private val event: Request, completion: Continuation<Unit>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        engine.send(event)
    }
}
