/*
 * HeightAnimatorListener calls onDismiss once the collapse animation has ended.
 */
package com.belmefen.sdk.internal.common

import android.view.View

/**
 * Told by the swipe listener when its view has been swiped away.
 */
interface DismissCallbacks {
    fun onDismiss(view: View)
}
