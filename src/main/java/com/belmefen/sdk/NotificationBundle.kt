package com.belmefen.sdk

import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.belmefen.sdk.internal.core.LoggerProvider
import com.belmefen.sdk.model.ActionTapped
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

/**
 * This class wraps the bundle with the custom payload information.
 */
class NotificationBundle(val bundle: Bundle) {

    var remoteInputBundle: Bundle? = null

    /**
     * Copies every FCM data entry as a string, plus the collapse key, so the getters below work
     * the same for pushes and for notification extras.
     */
    constructor(remoteMessage: RemoteMessage) : this(Bundle().apply {
        remoteMessage.data.apply {
            for (key in keys) {
                putString(key, get(key))
            }
        }

        val collapseKey = remoteMessage.collapseKey
        // A null collapse key is stored as null; getString(key, default) then returns the default,
        // so ID generation falls back to the notification ID.
        putString(BUNDLE_KEY_COLLAPSE_KEY, collapseKey)
    })

    /* The JSON payload whose properties correspond with this Remote Notification */
    private val payload = parsePayload(BUNDLE_KEY_PAYLOAD)

    /* The JSON payload whose properties corresponds with the actions defined in this Remote Notification */
    private val actions = parsePayload(BUNDLE_KEY_ACTIONS)

    /**
     * Returns the notification ID for this Remote Notification after parsing the Bundle for the ID
     * or generating a new ID.
     */
    fun generateAndroidNotificationID(): Int {
        // Without "_nid" a random UUID is used, so two calls on the same bundle give different
        // IDs.
        val notificationId = getNotificationId() ?: UUID.randomUUID().toString()
        // A collapse key takes priority, so every push sharing it maps to one ID and replaces the
        // previous notification.
        return bundle.getString(BUNDLE_KEY_COLLAPSE_KEY, notificationId).hashCode()
    }

    fun getActionLink(actionTapped: ActionTapped): String? {
        // Links are looked up by category, then by button title. A missing category, a missing
        // title or an empty link all give null.
        val actionDefs = actions?.optJSONObject(actionTapped.category) ?: return null
        val stringFromJson = actionDefs.getStringFromJson(actionTapped.title)
        return if (stringFromJson.isNullOrEmpty()) null else stringFromJson
    }

    @Throws(JSONException::class)
    fun getActions(): JSONObject? {
        // Re-parsed on each call, so callers get a copy and cannot change the parsed actions.
        return actions?.let { JSONObject(it.toString()) }
    }

    /**
     * Returns the deep link URL string from the bundle parsed.
     */
    fun getDeepLink(): String? {
        return bundle.getString(BUNDLE_KEY_DEEP_LINK)
    }

    /**
     * Indicates if this Remote Notification is for a push deep link.
     */
    fun isDeepLinkNotification(): Boolean {
        return bundle.containsKey(BUNDLE_KEY_DEEP_LINK)
    }

    fun getImageUrlFromPayload(): String? {
        return payload?.getStringFromJson(BUNDLE_KEY_PAYLOAD_IMAGE)
    }

    fun getVideoUrlFromPayload(): String? {
        return payload?.getStringFromJson(BUNDLE_KEY_PAYLOAD_VIDEO)
    }

    private fun parsePayload(key: String) : JSONObject? {
        return try {
            val string = bundle.getString(key)
            // Missing or empty strings and malformed JSON all yield null, so the payload getters
            // return null instead of throwing.
            if (string.isNullOrEmpty()) null else JSONObject(string)
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * Uses the same two fields as equals. Bundle does not override equals, so wrappers match only
     * when they hold the same Bundle instances.
     */
    override fun hashCode(): Int {
        var result = bundle.hashCode()
        result = 31 * result + (remoteInputBundle?.hashCode()?:0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || NotificationBundle::class.java != other::class.java) return false

        val bundle = other as NotificationBundle
        if (this.bundle != bundle.bundle) return false
        return if (remoteInputBundle != null) {
            remoteInputBundle == bundle.remoteInputBundle
        } else bundle.remoteInputBundle == null
    }

    companion object {
        private const val LOG_TAG = "NotificationBundle"

        const val BUNDLE_KEY_ACTIONS = "_st_actions"
        const val BUNDLE_KEY_PAYLOAD = "_st"
        const val BUNDLE_KEY_PAYLOAD_IMAGE = "image_url"
        const val BUNDLE_KEY_PAYLOAD_MID = "mid"
        const val BUNDLE_KEY_PAYLOAD_VIDEO = "video_url"

        const val BUNDLE_KEY_ALERT = "alert"
        const val BUNDLE_KEY_BADGE = "badge"
        const val BUNDLE_KEY_CATEGORY = "category"
        const val BUNDLE_KEY_CHANNEL_ID = "_channel_id"
        const val BUNDLE_KEY_COLLAPSE_KEY = "collapse_key"
        const val BUNDLE_KEY_DEEP_LINK = "_u"
        const val BUNDLE_KEY_SOUND = "sound"
        const val BUNDLE_KEY_TITLE = "title"

        const val EXTRA_NOTIFICATION_ID = "_nid"

        /**
         * This function will allow to get a string value in a JSON object for a key string containing possibly null values (without throw exceptions)
         * In certain cases we may encounter objects such - {"key_one": "message_body", "key_two": null}
         * The value is returned only if it is present and not null.
         *
         * @param key the key string to get the value for
         * @return the string value, or null
         */
        private fun JSONObject.getStringFromJson(key: String): String? {
            return try {
                // isNull covers both a missing key and a JSON null, so a JSON null is never
                // returned as the text "null".
                if (isNull(key)) null else getString(key)
            } catch (e : JSONException) {
                LoggerProvider.getLogger().e(LOG_TAG, "Unable to get $key from json payload: $this. Reason: ${e.localizedMessage}")
                null
            }
        }
    }

    /**
     * Returns the ID for this Remote Notification after parsing the Bundle
     */
    fun getNotificationId(): String? = bundle.getString(EXTRA_NOTIFICATION_ID)

    /**
     * Returns a notification ID for the given action of this Remote Notification.
     *
     * @param actionName The name of the action
     */
    fun generateAndroidNotificationActionID(actionName: String): Int {
        val notificationId = getNotificationId() ?: UUID.randomUUID().toString()
        // For example, ID "42" and action "reply" hash "42reply", giving each button of one
        // notification its own ID.
        return "$notificationId$actionName".hashCode()
    }

    fun getAlert(): String? {
        return bundle.getString(BUNDLE_KEY_ALERT)
    }

    fun getBadge(): String? {
        return bundle.getString(BUNDLE_KEY_BADGE)
    }

    fun getCategory(): String? {
        return bundle.getString(BUNDLE_KEY_CATEGORY)
    }

    fun getChannelId(): String? {
        return bundle.getString(BUNDLE_KEY_CHANNEL_ID)
    }

    fun getSound(defaultValue: String?): String? {
        return bundle.getString(BUNDLE_KEY_SOUND, defaultValue)
    }

    fun getTitle(): String? {
        return bundle.getString(BUNDLE_KEY_TITLE)
    }

    fun getMessageIdFromPayload(): String? {
        return payload?.getStringFromJson(BUNDLE_KEY_PAYLOAD_MID)
    }
}
