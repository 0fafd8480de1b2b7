package com.belmefen.sdk

import android.net.Uri
import com.belmefen.sdk.enums.EventSource
import com.belmefen.sdk.internal.c.s0
import com.belmefen.sdk.internal.c.z0
import com.belmefen.sdk.internal.fcm.V
import com.belmefen.sdk.internal.fcm.n0
import com.belmefen.sdk.internal.fcm.p0
import com.belmefen.sdk.model.AttributeMap
import com.belmefen.sdk.model.Purchase
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URI

/**
 * Entry point for the Sailthru integration.
 *
 * Can only be created once startEngine() has been called with a Sailthru SDK key.
 */
class EngageBySailthru constructor() {

    /**
     * Construction fails fast. It throws IllegalStateException while config's `a` is empty, and
     * IllegalArgumentException when `b` is not L.SAILTHRU.
     */
    init {
        if (z0.u == null) {
            z0.u = z0()
        }
        val engine = z0.u!!
        val config = engine.d
        if (config.a.length <= 0) {
            throw IllegalStateException("startEngine() must be called first. Make sure you're calling startEngine() from your Application's onCreate method.")
        }
        if (config.b != com.belmefen.sdk.internal.c.L.SAILTHRU) {
            throw IllegalArgumentException("EngageBySailthru is unavailable with provided SDK key")
        }
    }

    /**
     * Like every call below, this creates z0.u on first use instead of assuming it exists.
     */
    @JvmOverloads
    fun clearAttributes(handler: AttributesHandler? = null) {
        if (z0.u == null) {
            z0.u = z0()
        }
        val engine = z0.u!!
        com.belmefen.sdk.internal.i.d.a(
            engine.k.value,
            "clear_device_attributes",
            com.belmefen.sdk.internal.j.c(),
            a(handler),
            b(handler),
            4,
        )
    }

    fun clearEvents(handler: Marigold.MarigoldHandler<Void>?) {
        if (z0.u == null) {
            z0.u = z0()
        }
        val engine = z0.u!!
        com.belmefen.sdk.internal.i.d.a(
            engine.k.value,
            "clear_device_events",
            com.belmefen.sdk.internal.j.d(),
            c(handler),
            d(handler),
            4,
        )
    }

    fun getProfileVars(handler: Marigold.MarigoldHandler<JSONObject>?) {
        if (z0.u == null) {
            z0.u = z0()
        }
        val engine = z0.u!!
        com.belmefen.sdk.internal.i.d.a(
            engine.k.value,
            "get_profile_vars",
            com.belmefen.sdk.internal.j.x(),
            e(handler),
            f(handler),
            4,
        )
    }

    @Throws(IllegalArgumentException::class)
    fun handleSailthruLink(uri: Uri, handler: Marigold.MarigoldHandler<Void>?): Uri {
        // Computed before the request is queued, so if it throws, nothing is sent. The request
        // carries the unmodified uri; only the caller receives modifiedUri.
        val modifiedUri = com.belmefen.sdk.internal.i.n.a(uri)
        if (z0.u == null) {
            z0.u = z0()
        }
        val engine = z0.u!!
        com.belmefen.sdk.internal.i.d.a(
            engine.k.value,
            "handle_sailthru_link",
            com.belmefen.sdk.internal.j.k(uri),
            g(handler),
            h(handler),
            4,
        )
        return modifiedUri
    }

    fun logAbandonedCart(purchase: Purchase, handler: Marigold.MarigoldHandler<Void>?) {
        // Mutates the caller's Purchase, which stays flagged incomplete after this call. It then
        // takes exactly the logPurchase path.
        purchase.isIncomplete = true
        logPurchase(purchase, handler)
    }

    @JvmOverloads
    fun logEvent(value: String, vars: JSONObject? = null) {
        // An empty event name is dropped silently. There is no handler to report it, and the
        // launch below is fire-and-forget.
        if (value.isNotEmpty()) {
            val event = com.belmefen.sdk.internal.h.a(
                value,
                EventSource.SOURCE_ST_MOBILE,
                vars?.let { com.belmefen.sdk.internal.i.k.a(it) },
                3
            )
            if (z0.u == null) {
                z0.u = z0()
            }
            val engine = z0.u!!
            // s0 is the coroutine body that records the event
            engine.l.value.launch(
                CoroutineName("log_custom_event"),
                block = s0(engine, event, null) as suspend CoroutineScope.() -> Unit
            )
        }
    }

    fun logEvent(source: EventSource, value: String) {
        // An empty value is ignored here too. This overload sends no vars.
        if (value.isNotEmpty()) {
            val event = com.belmefen.sdk.internal.h.a(
                value,
                source,
                null,
                19
            )
            if (z0.u == null) {
                z0.u = z0()
            }
            val engine = z0.u!!
            // s0 is the coroutine body that records the event
            engine.l.value.launch(
                CoroutineName("log_custom_event"),
                block = s0(engine, event, null) as suspend CoroutineScope.() -> Unit
            )
        }
    }

    fun logPurchase(purchase: Purchase, handler: Marigold.MarigoldHandler<Void>?) {
        if (z0.u == null) {
            z0.u = z0()
        }
        val engine = z0.u!!
        com.belmefen.sdk.internal.i.d.a(
            engine.k.value,
            "log_purchase",
            com.belmefen.sdk.internal.fcm.K(purchase),
            i(handler),
            j(handler),
            4,
        )
    }

    @JvmOverloads
    fun removeAttribute(key: String, handler: AttributesHandler? = null) {
        if (z0.u == null) {
            z0.u = z0()
        }
        val engine = z0.u!!
        com.belmefen.sdk.internal.i.d.a(
            engine.k.value,
            "remove_attribute",
            V(key),
            k(handler),
            l(handler),
            4,
        )
    }

    @JvmOverloads
    fun setAttributes(attributeMap: AttributeMap, handler: AttributesHandler? = null) {
        if (z0.u == null) {
            z0.u = z0()
        }
        val engine = z0.u!!
        com.belmefen.sdk.internal.i.d.a(
            engine.k.value,
            "set_attributes",
            n0(attributeMap),
            m(handler),
            n(handler),
            4,
        )
    }

    /**
     * A null vars object is passed to p0 unchanged.
     */
    fun setProfileVars(vars: JSONObject?, handler: Marigold.MarigoldHandler<Void>?) {
        if (z0.u == null) {
            z0.u = z0()
        }
        val engine = z0.u!!
        com.belmefen.sdk.internal.i.d.a(
            engine.k.value,
            "set_profile_vars",
            p0(vars),
            o(handler),
            p(handler),
            4,
        )
    }

    /**
     * A null email is passed through rather than rejected.
     */
    fun setUserEmail(userEmail: String?, handler: Marigold.MarigoldHandler<Void>?) {
        if (z0.u == null) {
            z0.u = z0()
        }
        val engine = z0.u!!
        com.belmefen.sdk.internal.i.d.a(
            engine.k.value,
            "set_user_email",
            com.belmefen.sdk.internal.fcm.O(userEmail),
            q(handler),
            r(handler),
            4,
        )
    }

    /**
     * A null userId is passed through rather than rejected.
     */
    fun setUserId(userId: String?, handler: Marigold.MarigoldHandler<Void>?) {
        if (z0.u == null) {
            z0.u = z0()
        }
        val engine = z0.u!!
        com.belmefen.sdk.internal.i.d.a(
            engine.k.value,
            "set_user_id",
            com.belmefen.sdk.internal.fcm.Q(userId),
            s(handler),
            t(handler),
            4,
        )
    }

    /**
     * Tracks a click on [url] against the specified [sectionId].
     *
     * @param sectionId Tracked against a content tracker.
     * @param url Clicked link.
     * @param handler success and failure callbacks.
     */
    fun trackClick(sectionId: String, url: URI, handler: TrackHandler?) {
        if (z0.u == null) {
            z0.u = z0()
        }
        val engine = z0.u!!
        // Creating z0.u above does not by itself fill in `c`. A null `c` makes the call throw
        // instead of queuing a request.
        if (engine.c == null) {
            throw IllegalStateException("trackClick() was called before startEngine(). Make sure you're calling startEngine() from your Application's onCreate method.")
        }
        if (z0.u == null) {
            z0.u = z0()
        }
        val trackingEngine = z0.u!!
        // The url is sent in its toString() form, with "type" set to "click".
        com.belmefen.sdk.internal.i.d.a(
            trackingEngine.k.value,
            "track_click",
            com.belmefen.sdk.internal.c.S.a(
                hashMapOf<String, Any?>(
                    "section_id" to sectionId,
                    "url" to url.toString(),
                    "type" to "click"
                )
            ),
            u(handler),
            v(handler),
            4,
        )
    }

    fun trackImpression(sectionId: String, urls: List<URI>?, handler: TrackHandler?) {
        if (z0.u == null) {
            z0.u = z0()
        }
        val engine = z0.u!!
        // Same startEngine() guard as trackClick.
        if (engine.c == null) {
            throw IllegalStateException("trackImpression() was called before startEngine(). Make sure you're calling startEngine() from your Application's onCreate method.")
        }
        if (z0.u == null) {
            z0.u = z0()
        }
        val trackingEngine = z0.u!!
        // urls may be null and is passed through unchanged.
        com.belmefen.sdk.internal.i.d.a(
            trackingEngine.k.value,
            "track_impression",
            com.belmefen.sdk.internal.c.S.a(sectionId,urls),
            w(handler),
            x(handler),
            4,
        )
    }

    fun trackPageview(url: URI, tags: List<String>?, handler: TrackHandler?) {
        if (z0.u == null) {
            z0.u = z0()
        }
        val engine = z0.u!!
        // Same startEngine() guard as trackClick.
        if (engine.c == null) {
            throw IllegalStateException("trackPageview() was called before startEngine(). Make sure you're calling startEngine() from your Application's onCreate method.")
        }
        if (z0.u == null) {
            z0.u = z0()
        }
        val trackingEngine = z0.u!!
        // tags may be null and goes into the payload as-is, with "type" set to "pageview".
        com.belmefen.sdk.internal.i.d.a(
            trackingEngine.k.value,
            "track_pageview",
            com.belmefen.sdk.internal.c.S.a(
                hashMapOf<String, Any?>(
                    "url" to url.toString(),
                    "tags" to tags,
                    "type" to "pageview"
                )
            ),
            y(handler),
            z(handler),
            4,
        )
    }

    /**
     * Callbacks for attribute calls. onSuccess carries no value.
     */
    interface AttributesHandler {
        fun onFailure(error: Error)
        fun onSuccess()
    }

    /**
     * Same shape as AttributesHandler, used for tracking calls.
     */
    interface TrackHandler {
        fun onFailure(error: Error)
        fun onSuccess()
    }
}
