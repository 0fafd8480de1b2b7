package com.belmefen.sdk

import com.belmefen.sdk.internal.c.p0
import kotlinx.coroutines.CoroutineScope
import org.json.JSONException

/**
 * Builds multi-line diagnostic text. A missing device ID or device JSON that throws yields
 * placeholder text instead of an exception.
 */
class A : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        val deviceId =
            com.belmefen.sdk.internal.c.i.b().a() ?: "No Device ID"
        val deviceJson: String = try {
            val deviceInfo =
                com.belmefen.sdk.internal.c.r().a()
            // Indents each nesting level by 2 spaces.
            deviceInfo.a().toString(2)
        } catch (e: JSONException) {
            e.printStackTrace()
            "Invalid Device JSON"
        }
        // trimMargin drops everything up to each leading '|', so every line starts flush.
        return """
                |Endpoint: ${com.belmefen.sdk.internal.c.u.a()}
                |App ID: ${p0.a().c().a()}
                |Device ID: $deviceId
                |Device: $deviceJson
            """.trimMargin()
    }
}
