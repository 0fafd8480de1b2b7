/*
 * Exposes a public facade that turns each call into background work on a process-wide ConfigHolder
 * singleton, and every method creates that singleton itself if it is still absent. Most methods
 * build a request object, wrap the optional caller handler in a success adapter and a failure
 * adapter, and pass them to RequestLauncher.launch on the holder's requestScope under a fixed
 * label. The two logEvent overloads instead build a custom event and launch RecordEventTask on
 * eventScope, and they report no outcome back. Construction checks the holder's key. The three
 * track methods also throw unless the holder's engine is set.
 */
package com.belmefen.sdk

import android.net.Uri
import com.belmefen.sdk.enums.EventSource
import com.belmefen.sdk.internal.CustomEventFactory
import com.belmefen.sdk.internal.c.KeyType
import com.belmefen.sdk.internal.c.RecordEventTask
import com.belmefen.sdk.internal.core.ConfigHolder
import com.belmefen.sdk.internal.core.EventFactory
import com.belmefen.sdk.internal.fcm.ClearDeviceAttributesRequest
import com.belmefen.sdk.internal.fcm.ClearEventsRequest
import com.belmefen.sdk.internal.fcm.GetProfileVarsRequest
import com.belmefen.sdk.internal.fcm.HandleSailthruLinkRequest
import com.belmefen.sdk.internal.fcm.LogPurchaseRequest
import com.belmefen.sdk.internal.fcm.RemoveDeviceAttributeRequest
import com.belmefen.sdk.internal.fcm.SetDeviceAttributesRequest
import com.belmefen.sdk.internal.fcm.SetProfileVarsRequest
import com.belmefen.sdk.internal.fcm.SetUserEmailRequest
import com.belmefen.sdk.internal.fcm.SetUserIdRequest
import com.belmefen.sdk.internal.i.EventVars
import com.belmefen.sdk.internal.i.RequestLauncher
import com.belmefen.sdk.internal.intent.LinkResolver
import com.belmefen.sdk.model.AttributeMap
import com.belmefen.sdk.model.Purchase
import kotlinx.coroutines.CoroutineName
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
     * Construction fails fast. It throws IllegalStateException while the key's value is empty, and
     * IllegalArgumentException when its type is not KeyType.SAILTHRU.
     */
    init {
        // The holder is created if it is absent, so the key checks below always have an instance
        // to read.
        if (ConfigHolder.instance == null) {
            ConfigHolder.instance = ConfigHolder()
        }
        val engine = ConfigHolder.instance!!
        val key = engine.key
        // The empty check runs before the type check, so an empty key fails with
        // IllegalStateException whatever its type.
        if (key.value.length <= 0) {
            throw IllegalStateException("startEngine() must be called first. Make sure you're calling startEngine() from your Application's onCreate method.")
        }
        if (key.type != KeyType.SAILTHRU) {
            throw IllegalArgumentException("EngageBySailthru is unavailable with provided SDK key")
        }
    }

    /**
     * Like every call below, this creates ConfigHolder.instance on first use instead of assuming it exists.
     */
    @JvmOverloads
    fun clearAttributes(handler: AttributesHandler? = null) {
        if (ConfigHolder.instance == null) {
            ConfigHolder.instance = ConfigHolder()
        }
        val engine = ConfigHolder.instance!!
        // The request is launched under the label "clear_device_attributes" on requestScope. The
        // handler, which may be null, is given to both adapters, so the caller can hear about
        // either outcome through AttributesHandler.
        RequestLauncher.launch(
            engine.requestScope.value,
            "clear_device_attributes",
            ClearDeviceAttributesRequest(),
            AttributesSuccessCallback(handler),
            AttributesFailureCallback(handler),
            4,
        )
    }

    /**
     * The result type is Void, so success carries no data. Failures go through
     * MarigoldFailureCallback rather than the attribute adapters.
     */
    fun clearEvents(handler: Marigold.MarigoldHandler<Void>?) {
        if (ConfigHolder.instance == null) {
            ConfigHolder.instance = ConfigHolder()
        }
        val engine = ConfigHolder.instance!!
        RequestLauncher.launch(
            engine.requestScope.value,
            "clear_device_events",
            ClearEventsRequest(),
            VoidSuccessCallback(handler),
            MarigoldFailureCallback(handler),
            4,
        )
    }

    /**
     * The fetched profile variables reach the handler as a JSONObject through
     * ProfileVarsSuccessCallback.
     */
    fun getProfileVars(handler: Marigold.MarigoldHandler<JSONObject>?) {
        if (ConfigHolder.instance == null) {
            ConfigHolder.instance = ConfigHolder()
        }
        val engine = ConfigHolder.instance!!
        RequestLauncher.launch(
            engine.requestScope.value,
            "get_profile_vars",
            GetProfileVarsRequest(),
            ProfileVarsSuccessCallback(handler),
            MarigoldFailureCallback(handler),
            4,
        )
    }

    @Throws(IllegalArgumentException::class)
    fun handleSailthruLink(uri: Uri, handler: Marigold.MarigoldHandler<Void>?): Uri {
        // The link is resolved synchronously, before the holder is touched. If resolve throws,
        // nothing is launched. The request is then built from the original uri, while the caller
        // gets back the resolved one.
        val modifiedUri = LinkResolver.resolve(uri)
        if (ConfigHolder.instance == null) {
            ConfigHolder.instance = ConfigHolder()
        }
        val engine = ConfigHolder.instance!!
        RequestLauncher.launch(
            engine.requestScope.value,
            "handle_sailthru_link",
            HandleSailthruLinkRequest(uri),
            VoidSuccessCallback(handler),
            MarigoldFailureCallback(handler),
            4,
        )
        return modifiedUri
    }

    fun logAbandonedCart(purchase: Purchase, handler: Marigold.MarigoldHandler<Void>?) {
        // This sets the flag on the caller's own Purchase object, so the object stays marked
        // incomplete after the call. It then follows exactly the logPurchase path.
        purchase.isIncomplete = true
        logPurchase(purchase, handler)
    }

    @JvmOverloads
    fun logEvent(value: String, vars: JSONObject? = null) {
        // An empty name is silently ignored: no event is built, no holder is created, and nothing
        // is launched.
        if (value.isNotEmpty()) {
            val event = CustomEventFactory.create(
                value,
                EventSource.SOURCE_ST_MOBILE,
                vars?.let { EventVars.toMap(it) },
                3
            )
            if (ConfigHolder.instance == null) {
                ConfigHolder.instance = ConfigHolder()
            }
            val engine = ConfigHolder.instance!!
            // The event goes to eventScope, not requestScope. It carries no handler, so the caller
            // never learns whether recording succeeded.
            engine.eventScope.value.launch(
                CoroutineName("log_custom_event"),
                block = RecordEventTask(engine, event, null)
            )
        }
    }

    /**
     * The caller chooses the event source here, and the event never carries vars. An empty value
     * is ignored exactly as in the other overload.
     */
    fun logEvent(source: EventSource, value: String) {
        if (value.isNotEmpty()) {
            val event = CustomEventFactory.create(
                value,
                source,
                null,
                19
            )
            if (ConfigHolder.instance == null) {
                ConfigHolder.instance = ConfigHolder()
            }
            val engine = ConfigHolder.instance!!
            engine.eventScope.value.launch(
                CoroutineName("log_custom_event"),
                block = RecordEventTask(engine, event, null)
            )
        }
    }

    /**
     * The purchase is sent as given, including whatever value its isIncomplete flag holds. That
     * flag is how logAbandonedCart reuses this path.
     */
    fun logPurchase(purchase: Purchase, handler: Marigold.MarigoldHandler<Void>?) {
        if (ConfigHolder.instance == null) {
            ConfigHolder.instance = ConfigHolder()
        }
        val engine = ConfigHolder.instance!!
        RequestLauncher.launch(
            engine.requestScope.value,
            "log_purchase",
            LogPurchaseRequest(purchase),
            VoidSuccessCallback(handler),
            MarigoldFailureCallback(handler),
            4,
        )
    }

    @JvmOverloads
    fun removeAttribute(key: String, handler: AttributesHandler? = null) {
        if (ConfigHolder.instance == null) {
            ConfigHolder.instance = ConfigHolder()
        }
        val engine = ConfigHolder.instance!!
        RequestLauncher.launch(
            engine.requestScope.value,
            "remove_attribute",
            RemoveDeviceAttributeRequest(key),
            AttributesSuccessCallback(handler),
            AttributesFailureCallback(handler),
            4,
        )
    }

    @JvmOverloads
    fun setAttributes(attributeMap: AttributeMap, handler: AttributesHandler? = null) {
        if (ConfigHolder.instance == null) {
            ConfigHolder.instance = ConfigHolder()
        }
        val engine = ConfigHolder.instance!!
        // The whole attribute map goes into one SetDeviceAttributesRequest under the
        // "set_attributes" label.
        RequestLauncher.launch(
            engine.requestScope.value,
            "set_attributes",
            SetDeviceAttributesRequest(attributeMap),
            AttributesSuccessCallback(handler),
            AttributesFailureCallback(handler),
            4,
        )
    }

    /**
     * A null vars object is passed to SetProfileVarsRequest unchanged.
     */
    fun setProfileVars(vars: JSONObject?, handler: Marigold.MarigoldHandler<Void>?) {
        if (ConfigHolder.instance == null) {
            ConfigHolder.instance = ConfigHolder()
        }
        val engine = ConfigHolder.instance!!
        RequestLauncher.launch(
            engine.requestScope.value,
            "set_profile_vars",
            SetProfileVarsRequest(vars),
            VoidSuccessCallback(handler),
            MarigoldFailureCallback(handler),
            4,
        )
    }

    /**
     * A null email is passed unchanged to SetUserEmailRequest. setUserId below treats a null id
     * the same way.
     */
    fun setUserEmail(userEmail: String?, handler: Marigold.MarigoldHandler<Void>?) {
        if (ConfigHolder.instance == null) {
            ConfigHolder.instance = ConfigHolder()
        }
        val engine = ConfigHolder.instance!!
        RequestLauncher.launch(
            engine.requestScope.value,
            "set_user_email",
            SetUserEmailRequest(userEmail),
            VoidSuccessCallback(handler),
            MarigoldFailureCallback(handler),
            4,
        )
    }

    fun setUserId(userId: String?, handler: Marigold.MarigoldHandler<Void>?) {
        if (ConfigHolder.instance == null) {
            ConfigHolder.instance = ConfigHolder()
        }
        val engine = ConfigHolder.instance!!
        RequestLauncher.launch(
            engine.requestScope.value,
            "set_user_id",
            SetUserIdRequest(userId),
            VoidSuccessCallback(handler),
            MarigoldFailureCallback(handler),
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
        if (ConfigHolder.instance == null) {
            ConfigHolder.instance = ConfigHolder()
        }
        val engine = ConfigHolder.instance!!
        // Creating ConfigHolder.instance above does not by itself fill in `engine`. A null `engine` makes the call throw
        // instead of queuing a request.
        if (engine.engine == null) {
            throw IllegalStateException("trackClick() was called before startEngine(). Make sure you're calling startEngine() from your Application's onCreate method.")
        }
        // trackingEngine is read back from the same ConfigHolder.instance that was checked above,
        // and its requestScope carries the launch.
        if (ConfigHolder.instance == null) {
            ConfigHolder.instance = ConfigHolder()
        }
        val trackingEngine = ConfigHolder.instance!!
        RequestLauncher.launch(
            trackingEngine.requestScope.value,
            "track_click",
            EventFactory.create(
                hashMapOf<String, Any?>(
                    "section_id" to sectionId,
                    "url" to url.toString(),
                    "type" to "click"
                )
            ),
            TrackSuccessCallback(handler),
            TrackFailureCallback(handler),
            4,
        )
    }

    /**
     * This uses the same engine guard as trackClick. The impression event is built from the
     * section id and the url list, and the list may be null.
     */
    fun trackImpression(sectionId: String, urls: List<URI>?, handler: TrackHandler?) {
        if (ConfigHolder.instance == null) {
            ConfigHolder.instance = ConfigHolder()
        }
        val engine = ConfigHolder.instance!!
        if (engine.engine == null) {
            throw IllegalStateException("trackImpression() was called before startEngine(). Make sure you're calling startEngine() from your Application's onCreate method.")
        }
        if (ConfigHolder.instance == null) {
            ConfigHolder.instance = ConfigHolder()
        }
        val trackingEngine = ConfigHolder.instance!!
        RequestLauncher.launch(
            trackingEngine.requestScope.value,
            "track_impression",
            EventFactory.create(sectionId,urls),
            TrackSuccessCallback(handler),
            TrackFailureCallback(handler),
            4,
        )
    }

    /**
     * The tags list goes into the event under "tags" as it is, including null, with "type" fixed
     * to "pageview". This uses the same engine guard as trackClick.
     */
    fun trackPageview(url: URI, tags: List<String>?, handler: TrackHandler?) {
        if (ConfigHolder.instance == null) {
            ConfigHolder.instance = ConfigHolder()
        }
        val engine = ConfigHolder.instance!!
        if (engine.engine == null) {
            throw IllegalStateException("trackPageview() was called before startEngine(). Make sure you're calling startEngine() from your Application's onCreate method.")
        }
        if (ConfigHolder.instance == null) {
            ConfigHolder.instance = ConfigHolder()
        }
        val trackingEngine = ConfigHolder.instance!!
        RequestLauncher.launch(
            trackingEngine.requestScope.value,
            "track_pageview",
            EventFactory.create(
                hashMapOf<String, Any?>(
                    "url" to url.toString(),
                    "tags" to tags,
                    "type" to "pageview"
                )
            ),
            TrackSuccessCallback(handler),
            TrackFailureCallback(handler),
            4,
        )
    }

    /**
     * The three attribute methods report through this interface via the Attributes success and
     * failure adapters.
     */
    interface AttributesHandler {
        fun onFailure(error: Error)
        fun onSuccess()
    }

    /**
     * Only trackClick, trackImpression and trackPageview use this interface, through the Track
     * success and failure adapters.
     */
    interface TrackHandler {
        fun onFailure(error: Error)
        fun onSuccess()
    }
}
