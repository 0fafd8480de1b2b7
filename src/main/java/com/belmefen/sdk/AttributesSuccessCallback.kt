/*
 * Forwards a listener's completion to the optional attributes handler, ignoring the argument and
 * returning Unit.
 */
package com.belmefen.sdk

import com.belmefen.sdk.internal.intent.ListenerCallback

internal class AttributesSuccessCallback(
	private val successCallback: EngageBySailthru.AttributesHandler?
) : ListenerCallback {

	override suspend fun onComplete(arg: Any): Any {
		successCallback?.onSuccess()
		return Unit
	}
}
