/*
 * Reads the consent platform's status string as a Status by exact constant name, so a string that
 * matches no constant throws IllegalArgumentException. Update requests are forwarded with their
 * callback unchanged.
 */
package com.altero.pugpigbolt.net.consent

import android.app.Activity
import stubs.ConsentPlatform

/**
 * The user's consent, as the consent platform knows it.
 */
class ConsentProvider {

    val consentStatus: Status
        get() = Status.valueOf(ConsentPlatform.status)

    /** Asks the platform for the current consent; [callback] tells whether that succeeded. */
    fun requestConsentInfoUpdate(activity: Activity, callback: (Boolean) -> Unit) {
        ConsentPlatform.requestUpdate(activity, callback)
    }

    enum class Status {
        unknown,
        required,
        not_required,
        obtained,
    }
}
