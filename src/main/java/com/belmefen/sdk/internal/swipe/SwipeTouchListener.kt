/*
 * Lets a user drag a view sideways to dismiss it. onTouch follows one gesture from ACTION_DOWN to
 * ACTION_UP or ACTION_CANCEL. Once the horizontal drag passes the touch slop, it moves and fades
 * the view. On release it either slides the view off or snaps it back. A completed slide ends in
 * CollapseAnimatorListener, which calls collapseHeight to shrink the view's layout height. All
 * gesture fields are reset on UP and CANCEL, and MOVE, UP and CANCEL are ignored unless
 * ACTION_DOWN created a velocity tracker.
 */
package com.belmefen.sdk.internal.swipe

import android.animation.ValueAnimator
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import com.belmefen.sdk.internal.common.DismissCallbacks
import kotlin.math.abs

class SwipeTouchListener(
    internal val view: View,
    val callbacks: DismissCallbacks,
) : View.OnTouchListener {
    // Fixed properties
    private val touchSlop: Int
    /**
     * Sixteen times the system minimum, so a fling must be much faster than the platform threshold
     * to dismiss.
     */
    private val minFlingVelocity: Int
    private val maxFlingVelocity: Int
    /**
     * Shared by the slide, fade, snap-back and collapse animations.
     */
    private val animationDuration: Long

    // Transient properties
    private var downX = 0f
    /**
     * Raw screen coordinates of ACTION_DOWN, and every delta is measured from them.
     */
    private var downY = 0f
    /**
     * Becomes true once the slop test passes and stays true until UP or CANCEL.
     */
    private var swiping = false
    /**
     * Signed slop subtracted from the translation, so the view does not jump by the slop distance
     * when swiping starts.
     */
    private var swipeSlop = 0
    private var velocityTracker: VelocityTracker? = null
    /**
     * Last drag distance, added back to each event because the view itself is translated by the
     * drag.
     */
    private var swipeDeltaX = 0f
    private var viewWidth = 1 // 1 and not 0 to prevent dividing by zero

    init {
        val vc = ViewConfiguration.get(view.context)
        touchSlop = vc.scaledTouchSlop
        minFlingVelocity = vc.scaledMinimumFlingVelocity * 16
        maxFlingVelocity = vc.scaledMaximumFlingVelocity
        animationDuration =
            view.context.resources.getInteger(
                android.R.integer.config_shortAnimTime,
            ).toLong()
    }

    /**
     * Animates the layout height from the current height down to 1 and writes each frame into the
     * same LayoutParams. The original height is passed to HeightAnimatorListener.
     */
    fun collapseHeight() {
        val layout = view.layoutParams
        val originalHeight = view.height
        ValueAnimator.ofInt(originalHeight, 1).setDuration(animationDuration).apply {
            // Add a listener for the end of the collapse
            addListener(HeightAnimatorListener(this@SwipeTouchListener, layout, originalHeight))

            // Add an update listener to update the height on the layout params
            addUpdateListener { setAnimatedHeight(layout, this@SwipeTouchListener, it) }

            // Start the animation
            start()
        }
    }

    /**
     * The parameter shadows the property, so the body uses this.view for the listener's own view.
     */
    @Suppress("NAME_SHADOWING")
    override fun onTouch(
        view: View,
        motionEvent: MotionEvent,
    ): Boolean {
        // offset because the view is translated during swipe
        motionEvent.offsetLocation(swipeDeltaX, 0f)
        // Re-read on every event while below 2, so a 0 or 1 pixel width keeps the divide-safe
        // fallback.
        if (viewWidth < 2) {
            viewWidth = this.view.width
        }
        return when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = motionEvent.rawX
                downY = motionEvent.rawY
                // A new tracker for each gesture; its presence gates MOVE, UP and CANCEL.
                velocityTracker = VelocityTracker.obtain()
                velocityTracker?.addMovement(motionEvent)

                // don't consume the event
                false
            }

            // Only acts mid-gesture: animates the view back to place, clears all state and never
            // consumes the event.
            MotionEvent.ACTION_CANCEL ->
                velocityTracker?.let {
                    this.view.animate()
                        .translationX(0f)
                        .alpha(1f)
                        .setDuration(animationDuration)
                        .setListener(null)
                    it.recycle()
                    velocityTracker = null
                    swipeDeltaX = 0f
                    downX = 0f
                    downY = 0f
                    swiping = false
                    false
                } ?: false

            MotionEvent.ACTION_UP -> {
                // User let go - figure out whether to animate the view out, or back into place
                velocityTracker?.let {
                    val distanceX = motionEvent.rawX - downX
                    it.addMovement(motionEvent)
                    // 1000 gives pixels per second, the unit ViewConfiguration uses for the fling
                    // limits.
                    it.computeCurrentVelocity(1000)
                    val velocityX = it.xVelocity
                    val velocityY = it.yVelocity
                    val absVelocityX = abs(velocityX)
                    val absVelocityY = abs(velocityY)
                    val dismiss: Boolean
                    val dismissRight: Boolean
                    // Distance rule, for example viewWidth 400 and a drag of 250: 250 is greater
                    // than 200, so the view is dismissed to the right.
                    if (abs(distanceX) > viewWidth / 2.0 && swiping) {
                        // Dismiss if swiped farther than half the view width
                        dismiss = true
                        dismissRight = distanceX > 0
                    } else if (minFlingVelocity <= absVelocityX &&
                        absVelocityX <= maxFlingVelocity &&
                        absVelocityY < absVelocityX &&
                        swiping
                    ) {
                        // Dismiss only if flinging in the same direction as the swipe
                        dismiss = (velocityX < 0) == (distanceX < 0)
                        // A drag of -30 with xVelocity +1200 fails the direction check above, so
                        // dismiss is false despite the fast fling.
                        dismissRight = it.xVelocity > 0
                    } else {
                        // If the swipe didn't meet the threshold for dismissal, snap back
                        dismiss = false
                        dismissRight = false
                    }
                    // Slides the view to plus or minus viewWidth while fading it out; the listener
                    // collapses its height afterwards.
                    if (dismiss) {
                        // swiped successfully
                        // dismiss and remove the view with an animation
                        this.view.animate()
                            .translationX(
                                if (dismissRight) viewWidth.toFloat() else -viewWidth.toFloat(),
                            )
                            .alpha(0f)
                            .setDuration(animationDuration)
                            .setListener(CollapseAnimatorListener(this))
                    } else if (swiping) {
                        // swipe not successful
                        this.view.animate()
                            .translationX(0f)
                            .alpha(1f)
                            .setDuration(animationDuration)
                            .setListener(null)
                    }
                    // Both dismiss branches require swiping, so this equals swiping.
                    val handled = dismiss || swiping
                    velocityTracker?.recycle()
                    velocityTracker = null
                    swipeDeltaX = 0f
                    downX = 0f
                    downY = 0f
                    swiping = false
                    handled
                } ?: false
            }

            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.let {
                    it.addMovement(motionEvent)
                    val deltaX = motionEvent.rawX - downX
                    val deltaY = motionEvent.rawY - downY
                    // With slop 8 and dx 20, dy 9 starts a swipe but dy 10 does not, because the
                    // vertical movement must be under half the horizontal.
                    if (abs(deltaX) > touchSlop && abs(deltaY) < abs(deltaX) / 2) {
                        swiping = true
                        swipeSlop = if (deltaX > 0) touchSlop else -touchSlop
                        // Stops the parent from taking over the gesture, for example as a scroll.
                        this.view.parent.requestDisallowInterceptTouchEvent(true)

                        // Cancel the view's own touch handling
                        val cancelEvent = MotionEvent.obtain(motionEvent)
                        // Sends a cancel copy of the event, keeping its pointer index, so the
                        // view's own touch handling drops the gesture.
                        cancelEvent.action = (
                            MotionEvent.ACTION_CANCEL or
                                (motionEvent.actionIndex shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                        )
                        this.view.onTouchEvent(cancelEvent)
                        cancelEvent.recycle()
                    }
                    if (swiping) {
                        swipeDeltaX = deltaX
                        // With dx 30 and slop 8, the translation is 22.
                        this.view.translationX = deltaX - swipeSlop
                        // With dx 100 and width 400, alpha is 0.5; it reaches 0 at half the width.
                        this.view.alpha = (1 - 2 * abs(deltaX) / viewWidth).coerceAtMost(1f).coerceAtLeast(0f)
                        true
                    } else {
                        false
                    }
                } ?: false
            }

            else -> false
        }
    }
    companion object {
        private fun setAnimatedHeight(
            params: ViewGroup.LayoutParams,
            swipeListener: SwipeTouchListener,
            valueAnimator: ValueAnimator,
        ) {
            // Reassigning layoutParams applies the new height.
            params.height = valueAnimator.animatedValue as Int
            swipeListener.view.layoutParams = params
        }
    }
}
