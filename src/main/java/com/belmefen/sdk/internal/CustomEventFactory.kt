/*
 * Builds a body holding the name, the source's name, the vars and type custom, which EventFactory
 * turns into a POST to events; flags plays no part in it.
 */
package com.belmefen.sdk.internal

import com.belmefen.sdk.enums.EventSource
import com.belmefen.sdk.internal.core.EventFactory

/** Makes a custom event. */
object CustomEventFactory {
    fun create(name: String, source: EventSource, vars: Map<String, Any?>?, flags: Int) =
        EventFactory.create(hashMapOf("name" to name, "source" to source.name, "vars" to vars, "type" to "custom"))
}
