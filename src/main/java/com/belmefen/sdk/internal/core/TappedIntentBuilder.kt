/*
 * Both builders go through pendingIntent, which picks a target, copies the payload's extras onto
 * it and wraps it in an activity PendingIntent. Request codes come from the payload's notification
 * ID or its per-button ID. Two PendingIntents that match in intent and request code are the same
 * one, and FLAG_UPDATE_CURRENT replaces its extras.
 */
package com.belmefen.sdk.internal.core

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.belmefen.sdk.NotificationBundle
import com.belmefen.sdk.NotificationConfig
import com.belmefen.sdk.internal.intent.PendingIntentFlags
import com.belmefen.sdk.internal.notification.ActionWrapper
import com.belmefen.sdk.model.ActionTapped

/**
 * Makes the intents that a tap on a notification, or on one of its buttons, sends.
 */
class TappedIntentBuilder(private val context: Context, config: NotificationConfig) {

    /** Opens the payload's deep link, else the app; the intent carries the payload's extras. */
    fun build(bundle: NotificationBundle) =
        pendingIntent(bundle.getDeepLink(), bundle, bundle.generateAndroidNotificationID())

    /** Opens the link that the payload gives this category's button, else the app. */
    fun build(bundle: NotificationBundle, action: ActionWrapper) = pendingIntent(
        bundle.getActionLink(ActionTapped(bundle.getCategory(), action.title)),
        bundle,
        bundle.generateAndroidNotificationActionID(action.title)
    )

    private fun pendingIntent(link: String?, bundle: NotificationBundle, requestCode: Int): PendingIntent {
        // Fallbacks in order: the link as a VIEW intent, then the app's launch intent, then, when
        // the package has no launch intent, an empty intent limited to the package.
        val intent = link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent().setPackage(context.packageName)
        intent.putExtras(bundle.bundle)
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
        )
    }
}
