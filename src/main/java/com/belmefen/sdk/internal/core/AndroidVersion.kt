package com.belmefen.sdk.internal.core

import android.os.Build

object AndroidVersion {
    @JvmStatic
    fun isMarshmallow() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    /** PendingIntent.FLAG_IMMUTABLE came with Marshmallow. */
    @JvmStatic
    fun supportsImmutableFlag() = isMarshmallow()
}
