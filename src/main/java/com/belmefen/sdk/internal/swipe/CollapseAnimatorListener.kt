package com.belmefen.sdk.internal.swipe

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/*
 * Animation Listener for the Collapse of the View on animation End
 */
class CollapseAnimatorListener(private val listener: SwipeTouchListener) : AnimatorListenerAdapter() {

    /**
     * The collapse starts only once the slide-out ends, so the two never overlap.
     */
    override fun onAnimationEnd(animation: Animator) {
        listener.collapseHeight()
    }
}
