/*
 * Every event becomes a POST to events with the map as its JSON body. The impression form adds the
 * section ID, the URLs as strings and type impression.
 */
package com.belmefen.sdk.internal.core

import com.belmefen.sdk.internal.fcm.Request
import org.json.JSONObject
import java.net.URI

/**
 * Makes the requests that record an event for this device.
 */
object EventFactory {
    fun create(event: Map<String, Any?>) = Request("POST", "events", JSONObject(event))

    fun create(sectionId: String, urls: List<URI>?) = create(
        hashMapOf(
            "section_id" to sectionId,
            "urls" to urls?.map { it.toString() },
            "type" to "impression"
        )
    )
}
