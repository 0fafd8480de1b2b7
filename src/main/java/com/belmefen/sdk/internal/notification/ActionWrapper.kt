package com.belmefen.sdk.internal.notification

import androidx.core.app.RemoteInput

/**
 * One button of a notification category.
 */
class ActionWrapper(val icon: Int, val title: String, val remoteInput: RemoteInput? = null)
