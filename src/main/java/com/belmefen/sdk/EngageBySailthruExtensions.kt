/*
 * Wraps SDK operations as suspending extensions on EngageBySailthru, in pairs. Each *Result
 * variant builds a request or event object, hands it to the shared ConfigHolder.instance through
 * send and returns that Result. Each plain variant calls its *Result partner and unwraps the value
 * with getOrThrow, so a failure surfaces as an exception. The three tracking pairs first check
 * that ConfigHolder.instance.engine is set.
 */
package com.belmefen.sdk

import android.net.Uri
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
import com.belmefen.sdk.internal.intent.LinkResolver
import com.belmefen.sdk.model.AttributeMap
import com.belmefen.sdk.model.Purchase
import org.json.JSONObject
import java.net.URI

/**
 * Suspend versions of all the provided methods
 */

suspend fun EngageBySailthru.clearDeviceAttributes() =
  clearDeviceAttributesResult().getOrThrow()

/**
 * map { } swaps whatever send succeeded with for Unit, so callers learn only whether the clear
 * worked; a failure passes through unchanged.
 */
suspend fun EngageBySailthru.clearDeviceAttributesResult() =
  ConfigHolder.instance.send(ClearDeviceAttributesRequest()).map { }

suspend fun EngageBySailthru.clearEvents() =
  clearEventsResult().getOrThrow()

suspend fun EngageBySailthru.clearEventsResult() =
  ConfigHolder.instance.send(ClearEventsRequest()).map { }

suspend fun EngageBySailthru.getProfileVars() =
  getProfileVarsResult().getOrThrow()

/**
 * No map here, so the success value is exactly what send returned for this request.
 */
suspend fun EngageBySailthru.getProfileVarsResult() =
  ConfigHolder.instance.send(GetProfileVarsRequest())

suspend fun EngageBySailthru.handleSailthruLink(uri: Uri) =
  handleSailthruLinkResult(uri).getOrThrow()

/**
 * LinkResolver.resolve runs before anything is sent. The request still carries the original uri,
 * but on success the Result holds the resolved value instead of send's own result.
 */
suspend fun EngageBySailthru.handleSailthruLinkResult(uri: Uri) =
  LinkResolver.resolve(uri).let { resolvedUri ->
    ConfigHolder.instance.send(HandleSailthruLinkRequest(uri)).map { resolvedUri }
  }

suspend fun EngageBySailthru.logAbandonedCart(purchase: Purchase) =
  logAbandonedCartResult(purchase).getOrThrow()

/**
 * apply sets isIncomplete = true on the caller's own Purchase instance before wrapping it, and the
 * flag stays set on that object after the call returns.
 */
suspend fun EngageBySailthru.logAbandonedCartResult(purchase: Purchase) =
  ConfigHolder.instance.send(LogPurchaseRequest(purchase.apply { isIncomplete = true }))

suspend fun EngageBySailthru.logPurchase(purchase: Purchase) =
  logPurchaseResult(purchase).getOrThrow()

/**
 * The purchase is sent exactly as given; isIncomplete is neither set nor cleared here.
 */
suspend fun EngageBySailthru.logPurchaseResult(purchase: Purchase) =
  ConfigHolder.instance.send(LogPurchaseRequest(purchase))

suspend fun EngageBySailthru.removeDeviceAttribute(key: String) =
  removeDeviceAttributeResult(key).getOrThrow()

suspend fun EngageBySailthru.removeDeviceAttributeResult(key: String) =
  ConfigHolder.instance.send(RemoveDeviceAttributeRequest(key))

suspend fun EngageBySailthru.setDeviceAttributes(attributeMap: AttributeMap) =
  setDeviceAttributesResult(attributeMap).getOrThrow()

/**
 * As with the clear calls, map { } reduces a successful send to Unit.
 */
suspend fun EngageBySailthru.setDeviceAttributesResult(attributeMap: AttributeMap) =
  ConfigHolder.instance.send(SetDeviceAttributesRequest(attributeMap)).map { }

suspend fun EngageBySailthru.setProfileVars(vars: JSONObject) =
  setProfileVarsResult(vars).getOrThrow()

suspend fun EngageBySailthru.setProfileVarsResult(vars: JSONObject) =
  ConfigHolder.instance.send(SetProfileVarsRequest(vars))

suspend fun EngageBySailthru.setUserEmail(userEmail: String) =
  setUserEmailResult(userEmail).getOrThrow()

suspend fun EngageBySailthru.setUserEmailResult(userEmail: String) =
  ConfigHolder.instance.send(SetUserEmailRequest(userEmail))

suspend fun EngageBySailthru.setUserId(userId: String) =
  setUserIdResult(userId).getOrThrow()

suspend fun EngageBySailthru.setUserIdResult(userId: String) =
  ConfigHolder.instance.send(SetUserIdRequest(userId))

/**
 * Suspend versions of manual event tracking methods
 */

suspend fun EngageBySailthru.trackClick(sectionId: String, url: URI) =
  trackClickResult(sectionId, url).getOrThrow()

/**
 * The engine check throws IllegalStateException directly rather than returning a failed Result, so
 * even this Result variant raises if called before startEngine(). Otherwise the click becomes a
 * map such as section_id to "s1", url to the string form of the URI, and type to "click".
 */
suspend fun EngageBySailthru.trackClickResult(sectionId: String, url: URI) =
  if (ConfigHolder.instance.engine == null)
    throw IllegalStateException("trackClickResult() was called before startEngine(). Make sure you're calling startEngine() from your Application's onCreate method.")
  else
    ConfigHolder.instance.send(EventFactory.create(hashMapOf(
      "section_id" to sectionId,
      "url" to url.toString(),
      "type" to "click")))

suspend fun EngageBySailthru.trackImpression(sectionId: String, urls: List<URI>) =
  trackImpressionResult(sectionId, urls).getOrThrow()

/**
 * Uses the EventFactory.create overload that takes the section id and URI list directly, not a
 * map; the same engine check comes first.
 */
suspend fun EngageBySailthru.trackImpressionResult(sectionId: String, urls: List<URI>) =
  if (ConfigHolder.instance.engine == null)
    throw IllegalStateException("trackImpressionResult() was called before startEngine(). Make sure you're calling startEngine() from your Application's onCreate method.")
  else
    ConfigHolder.instance.send(EventFactory.create(sectionId, urls))

suspend fun EngageBySailthru.trackPageview(url: URI, tags: List<String>) =
  trackPageviewResult(url, tags).getOrThrow()

/**
 * Unlike url, which is converted to a String, tags goes into the event map as the List itself,
 * next to type "pageview".
 */
suspend fun EngageBySailthru.trackPageviewResult(url: URI, tags: List<String>) =
  if (ConfigHolder.instance.engine == null)
    throw IllegalStateException("trackPageviewResult() was called before startEngine(). Make sure you're calling startEngine() from your Application's onCreate method.")
  else
    ConfigHolder.instance.send(EventFactory.create(hashMapOf(
      "url" to url.toString(),
      "tags" to tags,
      "type" to "pageview")))
