/*
 * Adapts a device ID result to a MarigoldHandler, passing only the identifier's string to
 * onSuccess; nothing here ever calls onFailure.
 */
package com.belmefen.sdk

import com.belmefen.sdk.internal.c.Identifier
import com.belmefen.sdk.internal.i.ResultCallback

class DeviceIdCallback(@JvmField val handler: Marigold.MarigoldHandler<String?>?) :
    ResultCallback<Identifier> {
    /**
     * With no handler the result is dropped. Otherwise result.value goes to onSuccess, and it may be
     * null.
     */
    override suspend fun onResult(result: Identifier) {
        if (handler != null) handler.onSuccess(result.value)
    }
}
