/*
 * Robolectric tests for several SDK parts: typed storage and JSON conversion in AttributeMap,
 * SwipeTouchListener gestures fed as synthetic MotionEvents to a laid-out view, logging of FCM
 * registration errors, Message parceling, and the callback that stores fetched messages in
 * MessageStore before passing them on. Each swipe test builds a fresh activity and view, feeds a
 * gesture, then advances the main looper so animations and posted work finish before the results
 * are checked.
 */
package com.belmefen.sdk

import android.app.Activity
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.belmefen.sdk.internal.common.DismissCallbacks
import com.belmefen.sdk.internal.core.MessageStore
import com.belmefen.sdk.internal.fcm.RegistrationErrorLogger
import com.belmefen.sdk.internal.swipe.SwipeTouchListener
import com.belmefen.sdk.model.AttributeMap
import com.belmefen.sdk.model.Message
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class LibraryTest {

    @Test
    fun attributeMapKeepsEachTypedPut() {
        // Each value is read back with the getter of its own type; the numeric and boolean getters
        // take a default that is returned when the key cannot give that type.
        val map = AttributeMap().apply {
            putString("s", "v"); putInt("i", 2); putFloat("f", 1.5f); putBoolean("b", true); putDate("d", Date(3))
            putIntArray("ia", arrayListOf(1, 2))
        }
        assertEquals("v", map.getString("s"))
        assertEquals(2, map.getInt("i", 0))
        assertEquals(1.5f, map.getFloat("f", 0f), 0f)
        assertTrue(map.getBoolean("b", false))
        assertEquals(Date(3), map.getDate("d"))
        assertEquals(arrayListOf(1, 2), map.getIntArray("ia"))
        // Key s holds a string, so the int getter falls back to the default 7.
        assertEquals(7, map.getInt("s", 7))
        map.remove("s")
        assertFalse(map.containsKey("s"))
    }

    @Test
    fun attributeMapFromJsonKeepsWhatItCanConvert() {
        val map = AttributeMap(JSONObject("""{"s": "v", "l": 5000000000, "d": 2.5, "b": false, "o": {"x": 1}, "n": null,
            "mixed": [1, 2.7], "floats": [1.5, 2], "strings": ["a", 1], "bools": [true], "empty": [], "bad": [1, "x"], "nested": [{}]}""")
        )
        // Objects, nulls, empty arrays, arrays of objects and [1, "x"] are dropped, while ["a", 1]
        // is kept as strings; both lists hold one int and one string, so the order of element
        // types decides whether a list is kept.
        assertEquals(setOf("s", "l", "d", "b", "mixed", "floats", "strings", "bools"), map.keySet())
        // 5000000000 does not fit in an Int, and the expected value is its low 32 bits: 5000000000
        // - 4294967296 = 705032704.
        assertEquals(705032704, map.getInt("l", 0))
        assertEquals(2.5f, map.getFloat("d", 0f), 0f)
        // [1, 2.7] becomes ints with 2.7 cut to 2, while [1.5, 2] becomes floats, so with mixed
        // numbers the leading element sets the type.
        assertEquals(arrayListOf(1, 2), map.getIntArray("mixed"))
        assertEquals(arrayListOf(1.5f, 2f), map.getFloatArray("floats"))
        assertEquals(arrayListOf("a", "1"), map.getStringArray("strings"))
        assertEquals(arrayListOf(true), map.getBooleanArray("bools"))
    }

    /**
     * Records every view passed to onDismiss, in call order, so a test can count dismissals and
     * check which view went.
     */
    private class Dismissed : DismissCallbacks {
        val views = mutableListOf<View>()
        override fun onDismiss(view: View) { views += view }
    }

    /** A 400 px wide view shown in an activity, with the listener on it. */
    private fun swipeable(): Pair<View, SwipeTouchListener> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(400, 100)) })
        // Idling runs the pending layout pass, so the view has its 400 by 100 size before any
        // gesture reaches it.
        shadowOf(Looper.getMainLooper()).idle()
        return view to SwipeTouchListener(view, Dismissed())
    }

    /**
     * The first x becomes ACTION_DOWN, the last ACTION_UP and the rest ACTION_MOVE, all at y 50
     * and spacingMs apart from one start time; with a single x the when picks DOWN only. Each
     * event is recycled once onTouch returns, and the list holds onTouch's results in order.
     */
    private fun SwipeTouchListener.gesture(view: View, vararg xs: Float, spacingMs: Long = 100): List<Boolean> {
        val start = SystemClock.uptimeMillis()
        return xs.mapIndexed { index, x ->
            val action = when (index) { 0 -> MotionEvent.ACTION_DOWN; xs.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val event = MotionEvent.obtain(start, start + index * spacingMs, action, x, 50f, 0)
            onTouch(view, event).also { event.recycle() }
        }
    }

    /**
     * Advancing the main looper by two seconds lets swipe animations and anything they post run to
     * completion before the checks.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    @Test
    fun swipePastHalfTheWidthDismissesOnceAndRestoresTheView() {
        val (view, listener) = swipeable()
        // The DOWN is not consumed but the moves and the UP are; the release at 260 is 250 px from
        // the start at 10, past half of the 400 px width.
        assertEquals(listOf(false, true, true, true), listener.gesture(view, 10f, 100f, 250f, 260f))
        settle()
        assertEquals(listOf(view), (listener.callbacks as Dismissed).views)
        // After the dismiss callback the view is expected back at its 100 px height, full opacity
        // and no horizontal offset.
        assertEquals(100, view.layoutParams.height)
        assertEquals(1f, view.alpha, 0f)
        assertEquals(0f, view.translationX, 0f)
    }

    @Test
    fun aFastFlingDismissesWhileAShortSwipeSnapsBackAndATapIsNotHandled() {
        val (view, listener) = swipeable()
        // 110 px in 30 ms is about 3700 px/s but well under half the width, so only its speed can
        // cause the dismissal counted next.
        listener.gesture(view, 10f, 40f, 80f, 120f, spacingMs = 10)
        settle()
        assertEquals(1, (listener.callbacks as Dismissed).views.size)
        val (other, short) = swipeable()
        // A 60 px drift over a full second is neither far nor fast, so nothing is dismissed and
        // the view snaps back to zero offset.
        assertEquals(listOf(false, true, true), short.gesture(other, 10f, 60f, 70f, spacingMs = 500))
        settle()
        assertTrue((short.callbacks as Dismissed).views.isEmpty())
        assertEquals(0f, other.translationX, 0f)
        // A down and an up at the same x both give false, leaving the tap to the view.
        assertEquals(listOf(false, false), short.gesture(other, 10f, 10f))
    }

    @Test
    fun registrationErrorIsLogged() {
        RegistrationErrorLogger.INSTANCE.onRegistrationError(HttpError(401, "bad key"))
        assertTrue(ShadowLog.getLogsForTag("Marigold").any { it.msg == "FCM Registration Error: bad key" })
    }

    @Test
    fun messageSurvivesAParcel() {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(Message("m-1"), 0)
        // Rewinding to the start is needed before reading, or the read would begin past the
        // written data.
        parcel.setDataPosition(0)
        // The class-loader overload of readParcelable is deprecated from API 33 in favour of the
        // typed one.
        @Suppress("DEPRECATION")
        val copy = parcel.readParcelable<Message>(Message::class.java.classLoader)!!
        assertEquals("m-1", copy.messageID)
        parcel.recycle()
    }

    @Test
    fun messagesAreStoredThenHandedOn() {
        val messages = arrayListOf(Message("a"), Message("b"))
        var handed: ArrayList<Message>? = null
        // The assertions run only after runBlocking returns, so onComplete and the handler call
        // have finished by then.
        runBlocking {
            MessagesSuccessCallback(object : MessageStream.MessagesHandler {
                override fun onSuccess(messages: ArrayList<Message>) { handed = messages }
            }).onComplete(messages)
        }
        // The handler receives the same list instance, not a copy.
        assertSame(messages, handed)
        // MessageStore is keyed by message ID and holds the very object that was passed in.
        assertSame(messages[1], MessageStore.messages["b"])
    }
}
