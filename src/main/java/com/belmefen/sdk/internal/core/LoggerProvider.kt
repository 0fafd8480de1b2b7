/*
 * Returns one shared Logger, whose e writes error-level lines through android.util.Log.
 */
package com.belmefen.sdk.internal.core

import android.util.Log

object LoggerProvider {
    @JvmStatic
    fun getLogger() = Logger

    /** Writes to the platform's log. */
    object Logger {
        fun e(tag: String, message: String) {
            Log.e(tag, message)
        }
    }
}
