/*
 * CustomEventFactory sends the chosen constant's name as the event's source.
 */
package com.belmefen.sdk.enums

enum class EventSource {
    SOURCE_ST_MOBILE,
}
