/*
 * Sets up shared state once per process. It publishes itself and its theme colour through the
 * companion, points the SDK at the endpoint resource, then starts the engine with the key
 * resource. The companion's lateinit fields throw if read before onCreate, and ads load only on
 * the first loadAdProviderIfNeeded call.
 */
package com.altero.pugpigbolt

import android.app.Application
import com.altero.pugpigbolt.net.consent.ConsentProvider
import com.belmefen.sdk.Marigold
import com.belmefen.sdk.internal.core.ConfigHolder
import stubs.AdNetwork

class App : Application() {

    val consentProvider = ConsentProvider()

    private var adProviderLoaded = false

    override fun onCreate() {
        super.onCreate()
        INSTANCE = this
        App.theme = Theme(getColor(R.color.analytics_consent_background_colour))
        ConfigHolder.instance.endpoint = getString(R.string.api_endpoint)
        Marigold().startEngine(this, getString(R.string.sdk_key))
    }

    /** Loads the ad network on the first call only. */
    fun loadAdProviderIfNeeded() {
        if (!adProviderLoaded) {
            AdNetwork.load(this)
            // Set only after load returns, so a load that throws leaves the next call to try
            // again.
            adProviderLoaded = true
        }
    }

    companion object {
        lateinit var INSTANCE: App
        lateinit var theme: Theme
        val analytics = Analytics()
    }
}

/** The app's colours. */
class Theme(val analytics_consent_background_colour: Int)

/** The app's analytics, off until consent switches them on. */
class Analytics {
    private var enabled = false

    fun isEnabled() = enabled

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
