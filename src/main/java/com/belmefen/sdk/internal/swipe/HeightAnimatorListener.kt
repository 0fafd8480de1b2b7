/*
 * Ends a swipe dismissal once the height animation stops: the listener's callbacks get the view
 * first, and then alpha, offset and height go back to their starting values.
 */
package com.belmefen.sdk.internal.swipe

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.ViewGroup

/*
 * Animation Listener for the end of the collapse: tells the callbacks, then restores the view
 */
class HeightAnimatorListener(
    private val listener: SwipeTouchListener,
    private val layout: ViewGroup.LayoutParams,
    private val originalHeight: Int,
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        val view = listener.view
        // The callbacks run before the restore, so they still see the view collapsed and offset.
        listener.callbacks.onDismiss(view)
        view.alpha = 1f
        view.translationX = 0f
        layout.height = originalHeight
        view.layoutParams = layout
    }
}
