/*
 * Wraps an attribute value with its type name and converts it for JSON. Scalars stay as they are
 * and dates become epoch milliseconds. Arrays become a JSONArray, with each Date element converted
 * the same way, so Date(7) in a list gives [7].
 */
package com.belmefen.sdk.internal.common

import org.json.JSONArray
import java.util.Date

/**
 * A value of an AttributeMap with the type that its put gave it.
 */
abstract class AttributeValue(val type: String, val value: Any?) {
    /** The value as the API takes it: dates as milliseconds since the epoch. */
    open fun json(): Any? = value
}

class ScalarAttributeValue(type: String, value: Any) : AttributeValue(type, value)

class DateAttributeValue(value: Date?) : AttributeValue("date", value) {
    override fun json() = (value as Date?)?.time
}

class ArrayAttributeValue(type: String, value: ArrayList<*>?) : AttributeValue(type, value) {
    override fun json() = (value as ArrayList<*>?)?.let { list -> JSONArray(list.map { (it as? Date)?.time ?: it }) }
}
