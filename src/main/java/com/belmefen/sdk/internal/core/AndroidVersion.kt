/*
 * Reports whether the running platform is at API level 23 or later.
 */
package com.belmefen.sdk.internal.core

import android.os.Build

object AndroidVersion {
    /** PendingIntent.FLAG_IMMUTABLE came with Marshmallow. */
    @JvmStatic
    fun supportsImmutableFlag() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
}
