/*
 * Holds mutable notification settings. ConfigHolder owns one instance and always returns that same
 * object, so a change made through it is seen by every later reader.
 */
package com.belmefen.sdk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.net.Uri
import com.belmefen.sdk.internal.notification.ActionWrapper

/**
 * How NotificationExtender builds notifications. A 0 leaves the large icon, colour or lights unset;
 * a 0 small icon gives the app's icon, else a warning icon.
 */
class NotificationConfig {
    /**
     * Created at construction, so building a NotificationConfig needs API 26 or later, where
     * NotificationChannel exists.
     */
    var defaultNotificationChannel =
        NotificationChannel("marigold_default", "Notifications", NotificationManager.IMPORTANCE_DEFAULT)
    var defaults = Notification.DEFAULT_ALL
    var vibrate: LongArray? = null
    var color = 0
    var smallIcon = 0
    var largeIcon = 0
    var lightsArgb = 0
    var lightsOnMs = 0
    var lightsOffMs = 0
    var sound: Uri? = null

    /** Buttons by the payload's category. */
    var categories = mapOf<String, NotificationCategory>()
}

class NotificationCategory(val actions: List<ActionWrapper>)
