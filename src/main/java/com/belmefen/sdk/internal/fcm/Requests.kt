/*
 * Each subclass fixes the method, the path under the device and the JSON body of one API call, and
 * ConfigHolder.send turns it into an HTTP request. Bodies are built in the constructor, so they
 * hold the arguments' values at construction time, which matters for a Purchase whose flag changes
 * later.
 */
package com.belmefen.sdk.internal.fcm

import android.net.Uri
import com.belmefen.sdk.model.AttributeMap
import com.belmefen.sdk.model.Purchase
import org.json.JSONObject

/**
 * One call of the API for this device: [method] on `devices/{device ID}/[path]`, with [body].
 */
open class Request(val method: String, val path: String, val body: JSONObject? = null)

class ClearDeviceAttributesRequest : Request("DELETE", "attributes")

class ClearEventsRequest : Request("DELETE", "events")

class GetProfileVarsRequest : Request("GET", "profile_vars")

class HandleSailthruLinkRequest(uri: Uri) : Request("POST", "links", JSONObject().put("url", uri.toString()))

class LogPurchaseRequest(purchase: Purchase) : Request(
    "POST",
    "purchases",
    JSONObject().put("items", purchase.items).put("incomplete", purchase.isIncomplete)
)

/**
 * The key is percent-encoded as a single path segment, so a key containing a slash stays one
 * segment.
 */
class RemoveDeviceAttributeRequest(key: String) : Request("DELETE", "attributes/" + Uri.encode(key))

/** Each value goes with its type; the merge rule says whether they update or replace the device's. */
class SetDeviceAttributesRequest(attributeMap: AttributeMap) : Request(
    "POST",
    "attributes",
    JSONObject()
        .put("merge_rule", attributeMap.mergeRules.name)
        .put("attributes", JSONObject().apply {
            attributeMap.attributes.forEach { (key, value) ->
                put(key, JSONObject().put("type", value.type).put("value", value.json()))
            }
        })
)

class SetProfileVarsRequest(vars: JSONObject?) : Request("POST", "profile_vars", vars)

/**
 * wrap turns a null email into JSONObject.NULL, so the field is sent as JSON null instead of being
 * dropped, as put with null would do.
 */
class SetUserEmailRequest(userEmail: String?) : Request("POST", "user", JSONObject().put("email", JSONObject.wrap(userEmail)))

class SetUserIdRequest(userId: String?) : Request("POST", "user", JSONObject().put("user_id", JSONObject.wrap(userId)))
