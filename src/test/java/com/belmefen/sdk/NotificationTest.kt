/*
 * Robolectric tests for turning push payloads into notifications: NotificationBundle reads flat
 * payload keys and the JSON stored under _st and _st_actions, and NotificationExtender reads the
 * same keys from a builder's extras, together with the shared notification config from
 * ConfigHolder, to set channel, text, icon, color, actions, sound and the tap intent. Tests change
 * that config object in place before building, so each one sets the fields it depends on. The
 * PendingIntentFlags and PendingIntentSender helpers are checked last through Robolectric's
 * PendingIntent shadow.
 */
package com.belmefen.sdk

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.belmefen.sdk.internal.core.ConfigHolder
import com.belmefen.sdk.internal.intent.PendingIntentFlags
import com.belmefen.sdk.internal.intent.PendingIntentSender
import com.belmefen.sdk.internal.notification.ActionWrapper
import com.belmefen.sdk.model.ActionTapped
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Payload values go into the builder's extras, which is where the extender reads them; the
     * channel passed here is a placeholder that the extender is expected to replace.
     */
    private fun build(vararg extras: Pair<String, String>, extender: NotificationExtender = NotificationExtender()): Notification {
        val builder = NotificationCompat.Builder(context, "unused")
        extras.forEach { (key, value) -> builder.extras.putString(key, value) }
        return builder.extend(extender).build()
    }

    @Test
    fun aRemoteMessageBecomesABundleWithItsPayload() {
        // RemoteMessage is built straight from a Bundle of FCM data keys, so no Firebase service
        // is involved.
        val message = RemoteMessage(Bundle().apply {
            putString("alert", "Hi"); putString("title", "T"); putString("badge", "3"); putString("sound", "s")
            putString("category", "c"); putString("_channel_id", "ch"); putString("_u", "app://x"); putString("_nid", "7")
            putString("_st", """{"image_url": "i", "video_url": "v", "mid": "m"}""")
            putString("_st_actions", """{"c": {"Open": "app://open"}}""")
            putString("collapse_key", "k")
        })
        val bundle = NotificationBundle(message)
        // Each getter maps to one flat payload key, in this order: alert, title, badge, sound,
        // category, _channel_id, _u and _nid.
        assertEquals(listOf("Hi", "T", "3", "s", "c", "ch", "app://x", "7"), with(bundle) {
            listOf(getAlert(), getTitle(), getBadge(), getSound(null), getCategory(), getChannelId(), getDeepLink(), getNotificationId())
        })
        // Image, video and message ID come from fields of the JSON string under _st, not from
        // top-level keys.
        assertEquals(listOf("i", "v", "m"), listOf(bundle.getImageUrlFromPayload(), bundle.getVideoUrlFromPayload(), bundle.getMessageIdFromPayload()))
        // _st_actions nests links first by category, then by action title.
        assertEquals("app://open", bundle.getActionLink(ActionTapped("c", "Open")))
        // collapse_key is present together with _nid and its hash is the ID, so collapse_key takes
        // priority.
        assertEquals("k".hashCode(), bundle.generateAndroidNotificationID())
        assertTrue(bundle.isDeepLinkNotification())
    }

    @Test
    fun notificationIdComesFromTheCollapseKeyThenTheNidThenAtRandom() {
        // With only _nid the ID is its hash: "7".hashCode() = 55.
        assertEquals("7".hashCode(), NotificationBundle(Bundle().apply { putString("_nid", "7") }).generateAndroidNotificationID())
        val plain = NotificationBundle(Bundle())
        // With neither key, each call draws a new value, so two calls on the same bundle give
        // different IDs.
        assertTrue(plain.generateAndroidNotificationID() != plain.generateAndroidNotificationID())
        // Action IDs hash the _nid with the action title appended, so each action of one
        // notification gets its own ID.
        assertEquals("7reply".hashCode(), NotificationBundle(Bundle().apply { putString("_nid", "7") }).generateAndroidNotificationActionID("reply"))
    }

    @Test
    fun actionLinksAndPayloadsThatAreMissingOrMalformedGiveNull() {
        val bundle = NotificationBundle(Bundle().apply {
            // An empty link and a JSON null are both expected to count as no link.
            putString("_st_actions", """{"c": {"Open": "", "Go": null}}""")
            // Unparsable _st must make the payload getters return null instead of throwing.
            putString("_st", "{not json")
        })
        assertNull(bundle.getActionLink(ActionTapped("other", "Open")))
        assertNull(bundle.getActionLink(ActionTapped("c", "Close")))
        assertNull(bundle.getActionLink(ActionTapped("c", "Open")))
        assertNull(bundle.getActionLink(ActionTapped("c", "Go")))
        assertNull(bundle.getImageUrlFromPayload())
    }

    @Test
    fun extendFillsTheNotificationFromThePayloadAndTheConfig() {
        // The config is one shared object changed in place, so the values set below are the ones
        // the extender reads at build time.
        val config = ConfigHolder.instance.getNotificationConfig()
        config.smallIcon = 0
        // An icon of 0 counts as unset, and the platform warning icon is used in its place.
        assertEquals(android.R.drawable.stat_sys_warning, build("alert" to "Hi").smallIcon.resId)
        config.smallIcon = android.R.drawable.star_on
        config.color = Color.GREEN
        // Actions are expected in the category's list order, and Later has no entry in
        // _st_actions.
        config.categories = mapOf("c" to NotificationCategory(listOf(ActionWrapper(0, "Open"), ActionWrapper(0, "Later"))))
        val notification = build("alert" to "Hi", "title" to "T", "badge" to "4", "category" to "c", "_nid" to "9",
            "_st_actions" to """{"c": {"Open": "app://open"}}""")
        // The placeholder channel from build gives way to the SDK's default channel when the
        // payload names none.
        assertEquals("marigold_default", notification.channelId)
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("T", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(4, notification.number)
        assertEquals(android.R.drawable.star_on, notification.smallIcon.resId)
        assertEquals(Color.GREEN, notification.color)
        assertEquals(listOf("Open", "Later"), notification.actions.map { it.title })
        val open = shadowOf(notification.actions[0].actionIntent).savedIntent
        assertEquals(Uri.parse("app://open"), open.data)
        val later = shadowOf(notification.actions[1].actionIntent).savedIntent
        // An action without a link falls back to the app's launch intent.
        assertEquals(context.packageManager.getLaunchIntentForPackage(context.packageName)!!.component, later.component)
        val tapped = shadowOf(notification.contentIntent)
        assertEquals(context.packageName, tapped.savedIntent.component!!.packageName)
        // The tap intent carries the _nid back, and its request code is "9".hashCode() = 57, so
        // notifications with different IDs get distinct PendingIntents.
        assertEquals("9", tapped.savedIntent.getStringExtra("_nid"))
        assertEquals("9".hashCode(), tapped.requestCode)
        assertTrue(tapped.isImmutable)
        // A _u deep link becomes the data of the tap intent.
        assertEquals(Uri.parse("app://x"), shadowOf(build("_u" to "app://x").contentIntent).savedIntent.data)
        assertEquals("ch", build("_channel_id" to "ch").channelId)
    }

    /** Sound as the extender sets it: a built notification with a channel leaves it to the channel. */
    private class SoundRecorder(context: Context, payloadSound: String) : NotificationCompat.Builder(context, "unused") {
        /**
         * These hold the last values the extender passed to setSound and setDefaults; null and 0
         * mean no call was made.
         */
        var sound: Uri? = null
        var defaults = 0
        init { extras.putString("sound", payloadSound) }
        override fun setSound(sound: Uri?) = also { this.sound = sound }
        override fun setDefaults(defaults: Int) = also { this.defaults = defaults }
    }

    private fun sound(sound: String) = SoundRecorder(context, sound).apply { extend(NotificationExtender()) }

    @Test
    fun soundFollowsTheRingerTheConfigAndThePayload() {
        // The file name from the payload loses its extension and is passed on as a Uri.
        assertEquals(Uri.parse("chime"), sound("chime.mp3").sound)
        // A payload sound of Default.wav leaves the sound unset.
        assertNull(sound("Default.wav").sound)
        // A configured sound takes priority over the payload's, and it stays set for the rest of
        // this test.
        ConfigHolder.instance.getNotificationConfig().sound = Uri.parse("app://configured")
        assertEquals(Uri.parse("app://configured"), sound("chime.mp3").sound)
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode = AudioManager.RINGER_MODE_SILENT
        // With the ringer silent no sound is set, and only vibration and lights are kept as
        // defaults.
        val silent = sound("chime.mp3")
        assertNull(silent.sound)
        assertEquals(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS, silent.defaults)
    }

    @Test
    fun aPayloadImageBecomesTheBigPictureWithARoundLargeIcon() {
        val picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val extender = object : NotificationExtender() {
            // The override keeps the test off the network and returns the bitmap only for the URL
            // named in the payload.
            override fun fetchImageForMessage(imageUrl: String) = picture.takeIf { imageUrl == "https://img" }
        }
        val notification = build("alert" to "Hi", "_st" to """{"image_url": "https://img"}""", extender = extender)
        // An image URL in _st switches the notification to big picture style, with the alert as
        // its summary text.
        assertEquals(NotificationCompat.BigPictureStyle::class.java.name, notification.extras.getString(NotificationCompat.EXTRA_COMPAT_TEMPLATE))
        assertEquals("Hi", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString())
        assertEquals(80, (notification.extras.get(Notification.EXTRA_PICTURE) as Bitmap).width)
        val icon = notification.getLargeIcon().loadDrawable(context)!!
        // The picture is 80 by 60, yet the large icon is expected to have equal width and height.
        assertEquals(icon.intrinsicWidth, icon.intrinsicHeight)
    }

    @Test
    fun pendingIntentHelpers() {
        // With no flags the immutable flag is added, while an explicit FLAG_MUTABLE is left as it
        // is.
        assertEquals(PendingIntent.FLAG_IMMUTABLE, PendingIntentFlags.withImmutableFlag(0))
        assertEquals(PendingIntent.FLAG_MUTABLE, PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_MUTABLE))
        // A null intent must be ignored without throwing.
        PendingIntentSender.send(null)
        val intent = PendingIntent.getBroadcast(context, 1, Intent("x"), PendingIntent.FLAG_IMMUTABLE)
        PendingIntentSender.send(intent)
        assertNotNull(shadowOf(context as android.app.Application).broadcastIntents.single { it.action == "x" })
        intent.cancel()
        // Sending a cancelled intent is expected to log under the SDK's tag instead of throwing.
        PendingIntentSender.send(intent)
        assertTrue(ShadowLog.getLogsForTag("Marigold").any { it.msg.startsWith("PendingIntent cancelled") })
    }
}
