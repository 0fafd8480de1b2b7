/*
 * Hands startEngine's context and key to the single ConfigHolder, and defines the two-callback
 * handler through which request results are delivered.
 */
package com.belmefen.sdk

import android.content.Context
import com.belmefen.sdk.internal.core.ConfigHolder

/**
 * Starts the SDK's engine. Call startEngine() from your Application's onCreate method.
 */
class Marigold {

    fun startEngine(context: Context, sdkKey: String) {
        ConfigHolder.instance.start(context, sdkKey)
    }

    /**
     * Callbacks for a call that answers with a value.
     */
    interface MarigoldHandler<T> {
        fun onFailure(error: Error)
        fun onSuccess(value: T?)
    }
}
