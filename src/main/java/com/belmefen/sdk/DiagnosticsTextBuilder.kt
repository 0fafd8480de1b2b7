/*
 * Produces four labelled lines from engine state: the endpoint, the package name as app ID, the
 * device ID, and the device description as indented JSON. It reads ConfigHolder.instance afresh on
 * each call, so text built before startEngine shows the placeholder ID and a null app ID.
 */
package com.belmefen.sdk

import com.belmefen.sdk.internal.c.AppInfo
import com.belmefen.sdk.internal.c.DeviceIdProvider
import com.belmefen.sdk.internal.c.DeviceInfoProvider
import com.belmefen.sdk.internal.c.EndpointProvider
import kotlinx.coroutines.CoroutineScope
import org.json.JSONException

/**
 * Builds multi-line diagnostic text. A missing device ID or device JSON that throws yields
 * placeholder text instead of an exception.
 */
class DiagnosticsTextBuilder : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        val deviceId =
            DeviceIdProvider.get().value ?: "No Device ID"
        // Only JSONException is caught; any other exception thrown while building the JSON reaches
        // the caller.
        val deviceJson: String = try {
            val deviceInfo =
                DeviceInfoProvider().get()
            // Indents each nesting level by 2 spaces.
            deviceInfo.toJson().toString(2)
        } catch (e: JSONException) {
            e.printStackTrace()
            "Invalid Device JSON"
        }
        // trimMargin drops everything up to each leading '|', so every line starts flush.
        return """
                |Endpoint: ${EndpointProvider.get()}
                |App ID: ${AppInfo.current().appId().value}
                |Device ID: $deviceId
                |Device: $deviceJson
            """.trimMargin()
    }
}
