/*
 * Fills a NotificationCompat builder from its extras, read through NotificationBundle, and from
 * the shared notification config held by ConfigHolder. The builder gets a channel, texts and
 * icons, and optionally a badge, lights, a big picture with a circular large icon downloaded from
 * the payload's image URL, a sound chosen by ringer mode, category action buttons and a tap
 * intent. State carries over between calls: a message given to setMessage before extend puts its
 * ID into the extras, and the context is taken from the first builder extended.
 */
package com.belmefen.sdk

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.belmefen.sdk.internal.core.ConfigHolder
import com.belmefen.sdk.internal.core.LoggerProvider
import com.belmefen.sdk.internal.core.MessageStore
import com.belmefen.sdk.internal.core.TappedIntentBuilder
import com.belmefen.sdk.internal.notification.ActionWrapper
import com.belmefen.sdk.internal.notification.ImageTransformation
import com.belmefen.sdk.internal.notification.NoOpTransformation
import com.belmefen.sdk.model.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.URL

open class NotificationExtender : NotificationCompat.Extender {

	internal var transformation: ImageTransformation = NoOpTransformation()

	/**
	 * Copies the wrapper's icon and title into an action that fires the given intent, and attaches
	 * the wrapper's remote input only when it is non-null.
	 */
	internal fun buildAction(
		wrapper: ActionWrapper,
		pendingIntent: PendingIntent,
	): NotificationCompat.Action {
		val action = NotificationCompat.Action.Builder(
			wrapper.icon,
			wrapper.title,
			pendingIntent
		)

		wrapper.remoteInput?.let(action::addRemoteInput)

		return action.build()
	}

	/**
	 * Creates the shared ConfigHolder if none exists yet, so extend and this method see the same
	 * config; extend calls this once per category action and once for the content intent.
	 */
	internal fun getNotificationTappedIntentBuilder(context: Context): TappedIntentBuilder {
		if (ConfigHolder.instance == null) {
			ConfigHolder.instance = ConfigHolder()
		}
		val config = ConfigHolder.instance!!.getNotificationConfig()
		return TappedIntentBuilder(context, config)
	}

	/**
	 * Set the [Message] instance to be used to build the [Notification].
	 */
	open fun setMessage(message: Message?) = this.apply {
		// A message whose ID is already in MessageStore is not added again; a null message only
		// clears the field, so no ID is written into the extras later.
		this@NotificationExtender.message = message
		message?.apply {
			if (!MessageStore.messages.containsKey(messageID)) {
				MessageStore.addMessage(this)
			}
		}
	}

	private var message: Message? = null

	/**
	 * Set from the builder on the first extend if still null; later code reads it with !!, so
	 * extend must run before applySound or the intent builders.
	 */
	internal var context: Context? = null

	override fun extend(builder: NotificationCompat.Builder): NotificationCompat.Builder {
		if (context == null) {
			context = builder.mContext
		}

		val extras = builder.extras
		message?.also {
			// The ID goes into the extras that the NotificationBundle below wraps, so the bundle
			// handed to the intent builders carries it too.
			extras.putString("com.belmefen.sdk.MESSAGE_ID", it.messageID)
		}
		if (ConfigHolder.instance == null) {
			ConfigHolder.instance = ConfigHolder()
		}
		val config = ConfigHolder.instance!!.getNotificationConfig()
		val notificationBundle = NotificationBundle(extras)

		val channelId = notificationBundle.getChannelId()
		// A channel ID in the extras wins; without one the config's default channel is used.
		builder.setChannelId(channelId ?: config.defaultNotificationChannel.id)

		with(notificationBundle) {
			val context = context!!
			val alert = getAlert()
			val title = getTitle()
			builder.apply {
				setAutoCancel(true)
				setContentText(alert)
				setContentTitle(title)
				setDefaults(config.defaults)
				setVibrate(config.vibrate)
				// The expandable text style may be replaced further down by the big picture style.
				setStyle(NotificationCompat.BigTextStyle().bigText(alert))
			}

			// Zero color, icon and light values in the config mean unset and leave the builder's
			// own values.
			if (config.color != 0) {
				builder.setColor(config.color)
			}

			if (config.smallIcon != 0) {
				// Prefer the small icon from the configuration
				builder.setSmallIcon(config.smallIcon)
			} else {
				// Attempt to use the bundled icon from the app
				// If not set, use Android warning icon
				val pm = context.packageManager
				val appName = context.packageName
				// Falls back to the system warning icon when the lookup returns null or the app
				// icon is 0.
				val applicationInfo = getApplicationInfoOrNull(pm, appName, PackageManager.GET_META_DATA)
				val notificationIcon =
					applicationInfo?.icon?.takeIf { it != 0 } ?: android.R.drawable.stat_sys_warning
				builder.setSmallIcon(notificationIcon)
			}

			if (config.largeIcon != 0) {
				val iconBitmap: Bitmap? = BitmapFactory.decodeResource(
						context.resources,
						config.largeIcon
				)
				// decodeResource gives null when the resource can't be decoded, and then no large
				// icon is set.
				if (iconBitmap != null) {
					builder.setLargeIcon(iconBitmap)
				}
			}

			// Badge counter
			getBadge()?.also {
				// The badge must be a decimal integer string, so "3" shows 3; non-numeric text
				// makes toInt throw.
				builder.setNumber(it.toInt())
			}

			// Led light
			if (config.lightsArgb != 0) {
				builder.setLights(
					config.lightsArgb,
					config.lightsOnMs,
					config.lightsOffMs
				)
			}

			// Show big picture notification
			getImageUrlFromPayload()?.apply {
				if (isNotEmpty()) {
					// Blocks this thread until the download finishes or fails; a null bitmap skips
					// the whole big picture setup.
					val bitmap = fetchImageForMessage(this)
					if (bitmap != null) {
						val style = createBigPictureStyle()

						style.bigPicture(bitmap)
						// Hides the large icon while the notification is expanded, since the
						// picture fills that view.
						style.bigLargeIcon(null as Bitmap?)
						if (!title.isNullOrEmpty()) {
							style.setBigContentTitle(title)
						}
						if (!alert.isNullOrEmpty()) {
							style.setSummaryText(alert)
						}

						// Circular icon is our default behavior.
						val size = bitmap.width.coerceAtMost(bitmap.height)
						val paint = Paint()
						paint.isAntiAlias = true
						paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

						val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
						val canvas = Canvas(result)
						// The rect is inset 1 px on each side so the 1 px border fits, and a
						// corner radius equal to the full side is larger than half of it, so the
						// rounded rect is drawn as a circle.
						val rectF = RectF(1f, 1f, (size - 1).toFloat(), (size - 1).toFloat())
						canvas.drawRoundRect(rectF, size.toFloat(), size.toFloat(), paint)

						// Decorate bitmap with an anti-aliased border.
						val strokePaint = Paint()
						// Black at alpha 100 of 255 gives a faint outline.
						strokePaint.color = Color.argb(100, 0, 0, 0)
						strokePaint.style = Paint.Style.STROKE
						strokePaint.isAntiAlias = true
						strokePaint.strokeWidth = 1f

						canvas.drawRoundRect(rectF, size.toFloat(), size.toFloat(), strokePaint)
						builder.setLargeIcon(result)
						builder.setStyle(style)
					}
				}
			}
		}

		// Notification sound
		applySound(builder, config, notificationBundle)

		// Category - Create necessary action buttons in notification (if any setup)
		notificationBundle.getCategory()?.also { category ->
			config.categories[category]?.also { categoryConfig ->
				categoryConfig.actions.forEach { action ->
					val intentBuilder = getNotificationTappedIntentBuilder(context!!)
					// Each action configured for the extras' category becomes a button; an unknown
					// or missing category adds none.
					builder.addAction(
						buildAction(
							action!!,
							intentBuilder.build(notificationBundle, action)
						)
					)
				}
			}
		}

		// Tapping the notification body fires an intent built from the same bundle without an
		// action.
		builder.setContentIntent(
			getNotificationTappedIntentBuilder(context!!).build(notificationBundle)
		)

		return builder
	}

	/**
	 * Sound precedence: a silent or vibrate ringer replaces the defaults with vibrate plus lights
	 * and sets no sound; otherwise the config sound, then the bundle's sound name, is used, and
	 * with neither the builder is left as it was.
	 */
	private fun applySound(
		builder: NotificationCompat.Builder,
		config: NotificationConfig,
		notificationBundle: NotificationBundle
	) {
		val context = context!!
		val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
		val ringerMode = audioManager.ringerMode
		if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
			// This replaces the config.defaults set earlier in extend.
			builder.setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
			return
		}

		if (config.sound != null) {
			// Custom sound from configuration.
			builder.setSound(config.sound)
			return
		}

		val soundPath = notificationBundle.getSound(null)
		if (soundPath != null) {
			// Set the custom sound
			var sound = if (soundPath.contains(".")) {
				// Only the last extension is removed: "chime.mp3" becomes "chime" and "a.b.wav"
				// becomes "a.b".
				val lastIndex = soundPath.lastIndexOf('.')
				soundPath.substring(0, lastIndex)
			} else {
				soundPath
			}

			// "default" or "DEFAULT.wav" keeps the builder's sound unchanged.
			if ("default".equals(sound, ignoreCase = true)) {
				// Keep the default sound.
				return
			}

			val soundName = sound
			// getIdentifier returns 0 when no raw resource has this name.
			val identifier = context.resources.getIdentifier(soundName, "raw", context.packageName)
			if (identifier != 0) {
				// Resource Identifier
				sound = "android.resource://" + context.packageName + "/" + identifier
				builder.setSound(Uri.parse(sound))
			} else {
				// Raw path sound
				builder.setSound(Uri.parse(soundName))
			}
		}
	}

	// Load image from URL into a Bitmap
	open fun fetchImageForMessage(imageUrl: String): Bitmap? = runBlocking {
		// Runs on the IO dispatcher; an unreachable or malformed URL yields null, and so does data
		// that decodeStream can't decode.
		withContext(Dispatchers.IO) {
			try {
				URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) }
			} catch (e: IOException) {
				null
			}
		}
	}

	internal fun createBigPictureStyle(): NotificationCompat.BigPictureStyle = NotificationCompat.BigPictureStyle()

	companion object {
		// On API 33 and later the flags go through ApplicationInfoFlags, earlier the int overload
		// is used; an unknown package logs an error and returns null.
		@JvmStatic
		fun getApplicationInfoOrNull(pm: PackageManager, appName: String, flags: Int): ApplicationInfo? {
			var applicationInfo: ApplicationInfo? = null
			try {
				applicationInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					pm.getApplicationInfo(appName, PackageManager.ApplicationInfoFlags.of(flags.toLong()))
				} else {
					pm.getApplicationInfo(appName, flags)
				}
			} catch (e: PackageManager.NameNotFoundException) {
				val tag = "Marigold"
				val message = e.localizedMessage
				LoggerProvider.getLogger().e(tag, "Unable to get application icon for notification: $message")
			}
			return applicationInfo
		}
	}
}
