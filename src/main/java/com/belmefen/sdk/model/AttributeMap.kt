package com.belmefen.sdk.model

import com.belmefen.sdk.enums.MergeRules
import com.belmefen.sdk.internal.common.ArrayAttributeValue
import com.belmefen.sdk.internal.common.AttributeValue
import com.belmefen.sdk.internal.common.DateAttributeValue
import com.belmefen.sdk.internal.common.ScalarAttributeValue
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A collection that maps a String key to an [Any?].
 * There should be no assumption about ordering.
 * The supported value types are:
 * * [String],
 * * [Int],
 * * [Float],
 * * [Boolean],
 * * [Date],
 * * [ArrayList<String>],
 * * [ArrayList<Int>],
 * * [ArrayList<Float>],
 * * [ArrayList<Boolean>], and
 * * [ArrayList<Date>].
 */
class AttributeMap {
    /**
     * The internal map all operations exposed by this class are delegated to.
     */
    internal val attributes: MutableMap<String, AttributeValue> = mutableMapOf()
    var mergeRules = MergeRules.RULE_UPDATE

    constructor() : super()

    /**
     * Convenience constructor for parsing a [JSONObject] to an [AttributeMap].
     */
    constructor(jsonAttributes: JSONObject?) : this() {
        // A null object gives an empty map. Nested objects, JSON null and other unlisted types are
        // skipped, and no Date value can come from JSON.
        jsonAttributes?.keys()?.forEach { key ->
            try {
                when (val value = jsonAttributes[key]) {
                    is String -> putString(key, value)
                    is Int, is Long -> putInt(key, (value as Number).toInt())
                    is Float, is Double -> putFloat(key, (value as Number).toFloat())
                    is Boolean -> putBoolean(key, value)
                    is JSONArray -> putArrayFromJson(key, value)
                }
            } catch (_: JSONException) {
                // Skip entries that can't be read
            }
        }
    }

    /**
     * Convenience method for parsing a [JSONArray] to the appropriate [AttributeMap] value.
     * One and only array type supported in the [AttributeMap] are arrays of the same general type.
     * So, this method will add the typed value to [AttributeMap].
     */
    private fun putArrayFromJson(
        key: String,
        array: JSONArray,
    ) {
        // An empty array stores nothing, so the key is absent rather than mapped to an empty list.
        if (array.length() == 0) {
            return
        }
        // The first element picks the list type, and later elements are converted to it, so [1,
        // 2.7] becomes [1, 2]. An element that can't be converted throws JSONException, which
        // drops the whole key. An array that starts with any other type stores nothing.
        when (array[0]) {
            is String ->
                putStringArray(
                    key,
                    ArrayList<String>().also { list ->
                        for (i in 0 until array.length()) {
                            list.add(array.getString(i))
                        }
                    },
                )

            is Int, is Long ->
                putIntArray(
                    key,
                    ArrayList<Int>().also { list ->
                        for (i in 0 until array.length()) {
                            // Longs are narrowed to Int here too.
                            list.add(array.getInt(i))
                        }
                    },
                )

            is Float, is Double ->
                putFloatArray(
                    key,
                    ArrayList<Float>().also { list ->
                        for (i in 0 until array.length()) {
                            // Read as Double and then narrowed, since JSONArray has no float
                            // getter.
                            list.add(array.getDouble(i).toFloat())
                        }
                    },
                )

            is Boolean ->
                putBooleanArray(
                    key,
                    ArrayList<Boolean>().also { list ->
                        for (i in 0 until array.length()) {
                            list.add(array.getBoolean(i))
                        }
                    },
                )
        }
    }

    /**
     * Removes all elements from this map. This map will be empty after this call returns.
     */
    fun clear() = attributes.clear()

    /**
     * Returns `true` if this map contains the specified key.
     */
    fun containsKey(key: String?) = attributes.containsKey(key)

    /**
     * Returns the value associated with the given [key], or `null` if there is no value
     * associated
     * with the [key].
     */
    fun get(key: String): Any? = attributes[key]?.value

    /**
     * Returns the [Boolean] value associated with the given [key], or [defaultValue] if there is
     * no [Boolean] value associated with the [key].
     */
    fun getBoolean(
        key: String,
        defaultValue: Boolean,
    ): Boolean = attributes[key]?.value as? Boolean ?: defaultValue

    /**
     * Returns an [ArrayList] of [Boolean] values associated with the given [key], or `null` if
     * there is no [Boolean] list value associated with the [key].
     */
    fun getBooleanArray(key: String): ArrayList<Boolean>? =
        (attributes[key]?.value as? ArrayList<*>)?.mapNotNull { it as? Boolean } as? ArrayList<Boolean>

    /**
     * Returns the [Date] value associated with the given [key], or `null` if there is no [Date]
     * value associated with the [key].
     */
    fun getDate(key: String): Date? = attributes[key]?.value as? Date

    /**
     * Returns an [ArrayList] of [Date] values associated with the given [key], or `null` if there
     * is no [Date] list value associated with the [key].
     */
    fun getDateArray(key: String): ArrayList<Date>? =
        (attributes[key]?.value as? ArrayList<*>)?.mapNotNull { it as? Date } as? ArrayList<Date>

    /**
     * Returns the [Float] value associated with the given [key], or [defaultValue] if there is no
     * [Float] value associated with the [key].
     */
    fun getFloat(
        key: String,
        defaultValue: Float,
    ): Float = (attributes[key]?.value as? Float)?.let { it } ?: defaultValue

    /**
     * Returns an [ArrayList] of [Float] values associated with the given [key], or `null` if
     * there is no [Float] list value associated with the [key].
     */
    fun getFloatArray(key: String): ArrayList<Float>? =
        (attributes[key]?.value as? ArrayList<*>)?.mapNotNull { it as? Float } as? ArrayList<Float>

    /**
     * Returns the [Int] value associated with the given [key], or [defaultValue] if there is no
     * [Int] value associated with the [key].
     */
    fun getInt(
        key: String,
        defaultValue: Int,
    ): Int = (attributes[key]?.value as? Int) ?: defaultValue

    /**
     * Returns an [ArrayList] of [Int] values associated with the given [key], or `null` if there
     * is no [Int] list value associated with the [key].
     */
    fun getIntArray(key: String): ArrayList<Int>? =
        (attributes[key]?.value as? ArrayList<*>)?.mapNotNull { it as? Int } as? ArrayList<Int>

    /**
     * Returns the [String] value associated with the given [key], or `null` if there is no [String]
     * value associated with the given [key].
     */
    fun getString(key: String): String? = attributes[key]?.value as? String

    /**
     * Returns an [ArrayList] of [String] values associated with the given [key], or `null` if there
     * is no [String] list value associated with the [key].
     */
    fun getStringArray(key: String): ArrayList<String>? =
        (attributes[key]?.value as? ArrayList<*>)?.mapNotNull { it as? String } as? ArrayList<String>

    /**
     * Returns `true` if the map is empty.
     */
    fun isEmpty() = attributes.isEmpty()

    /**
     * Returns a [Set] of the keys contained in this map.
     */
    fun keySet() = attributes.keys

    /**
     * Inserts a [Boolean] [value] into the mapping of this map, replacing any existing mapping with
     * the [key].
     */
    fun putBoolean(
        key: String,
        value: Boolean,
    ) {
        // Each put replaces whatever the key held, even a value of another type.
        attributes[key] = ScalarAttributeValue("boolean", value)
    }

    /**
     * Inserts a [Date] [value] into the mapping of this map, replacing any existing mapping with
     * the [key].
     */
    fun putDate(
        key: String,
        value: Date?,
    ) {
        // A null date is accepted and still stored, so containsKey reports true for the key.
        attributes[key] = DateAttributeValue(value)
    }

    /**
     * Inserts a [Float] [value] into the mapping of this map, replacing any existing mapping with
     * the [key].
     */
    fun putFloat(
        key: String,
        value: Float,
    ) {
        attributes[key] = ScalarAttributeValue("float", value)
    }

    /**
     * Inserts an [Int] [value] into the mapping of this map, replacing any existing mapping with
     * the [key].
     */
    fun putInt(
        key: String,
        value: Int,
    ) {
        attributes[key] = ScalarAttributeValue("integer", value)
    }

    /**
     * Inserts a [String] [value] into the mapping of this map, replacing any existing mapping with
     * the [key].
     */
    fun putString(
        key: String,
        value: String,
    ) {
        attributes[key] = ScalarAttributeValue("string", value)
    }

    /**
     * Inserts an [ArrayList<Boolean>] [array] into the mapping of this map, replacing any existing
     * mapping with the [key].
     */
    fun putBooleanArray(
        key: String,
        array: ArrayList<Boolean>?,
    ) {
        // A null list is accepted, and the key is still present afterwards.
        attributes[key] = ArrayAttributeValue("boolean", array)
    }

    /**
     * Inserts an [ArrayList<Date>] [array] into the mapping of this map, replacing any existing
     * mapping with the [key].
     */
    fun putDateArray(
        key: String,
        array: ArrayList<Date>?,
    ) {
        attributes[key] = ArrayAttributeValue("date", array)
    }

    /**
     * Inserts an [ArrayList<Float>] [array] into the mapping of this map, replacing any existing
     * mapping with the [key].
     */
    fun putFloatArray(
        key: String,
        array: ArrayList<Float>?,
    ) {
        attributes[key] = ArrayAttributeValue("float", array)
    }

    /**
     * Inserts an [ArrayList<Int>] [array] into the mapping of this map, replacing any existing
     * mapping with the [key].
     */
    fun putIntArray(
        key: String,
        array: ArrayList<Int>?,
    ) {
        attributes[key] = ArrayAttributeValue("integer", array)
    }

    /**
     * Inserts an [ArrayList<String>] [array] into the mapping of this map, replacing any existing
     * mapping with the [key].
     */
    fun putStringArray(
        key: String,
        array: ArrayList<String>?,
    ) {
        attributes[key] = ArrayAttributeValue("string", array)
    }

    /**
     * Removes any mapped value for the given [key].
     */
    fun remove(key: String) {
        // Does nothing if the key is absent.
        attributes.remove(key)
    }

    /**
     * Returns the number of key/value mappings in this map.
     */
    fun size() = attributes.size
}
