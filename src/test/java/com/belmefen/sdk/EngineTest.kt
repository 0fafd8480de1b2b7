/*
 * Runs the SDK end to end against ApiServer, with ConfigHolder's endpoint aimed at the server
 * before each test, and checks each call's effect by reading what the server holds for this
 * device. Outcome is one future that implements every handler style, so a callback call can be
 * awaited for up to ten seconds. The device ID and key come from the app's own startEngine call
 * during application creation, because Before sets only the endpoint.
 */
package com.belmefen.sdk

import android.net.Uri
import com.belmefen.sdk.enums.EventSource
import com.belmefen.sdk.enums.MergeRules
import com.belmefen.sdk.internal.c.DeviceIdProvider
import com.belmefen.sdk.internal.c.KeyType
import com.belmefen.sdk.internal.core.ConfigHolder
import com.belmefen.sdk.model.AttributeMap
import com.belmefen.sdk.model.Purchase
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ApiServer
import java.net.URI
import java.util.Date
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The engine as the app starts it, against the API stand-in on a free port. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private lateinit var server: ApiServer
    private lateinit var engage: EngageBySailthru

    @Before
    fun pointTheEndpointAtTheStandIn() {
        // Overrides the endpoint that App.onCreate read from resources; EngageBySailthru is
        // constructed only afterwards, against the started holder.
        server = ApiServer()
        ConfigHolder.instance.endpoint = server.url
        engage = EngageBySailthru()
    }

    @After
    fun stopTheStandIn() = server.stop()

    private fun device() = server.device(ConfigHolder.instance.deviceId!!)

    /** Handlers for every callback style, completed with the value, or the error. */
    private class Outcome : CompletableFuture<Any?>(), EngageBySailthru.AttributesHandler, EngageBySailthru.TrackHandler,
        Marigold.MarigoldHandler<Any> {
        override fun onFailure(error: Error) { complete(error) }
        // TrackHandler's success carries no value, so it completes with Unit to tell it apart from
        // a null value.
        override fun onSuccess() { complete(Unit) }
        override fun onSuccess(value: Any?) { complete(value) }
        // The wait is bounded, so a handler that is never called fails the test with a
        // TimeoutException instead of hanging it.
        fun await(): Any? = get(10, TimeUnit.SECONDS)
    }

    /**
     * Outcome implements MarigoldHandler of Any. This unchecked cast lets it be passed where a
     * handler of another type argument is expected, and it works because the type argument is
     * erased at run time.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Outcome.handler() = this as Marigold.MarigoldHandler<T>

    @Test
    fun startEngineKeepsTheContextTheKeyItsTypeAndTheDeviceIdAcrossRestarts() {
        val app = RuntimeEnvironment.getApplication()
        val id = ConfigHolder.instance.deviceId!!
        assertSame(app, ConfigHolder.instance.engine)
        assertEquals(KeyType.SAILTHRU, ConfigHolder.instance.key.type)
        // A fresh holder has no device ID until start runs, so an equal ID afterwards must have
        // been read back from shared preferences.
        ConfigHolder.instance = ConfigHolder()
        Marigold().startEngine(app, "mg-other-key")
        assertEquals("mg-other-key", ConfigHolder.instance.key.value)
        assertEquals(KeyType.MARIGOLD, ConfigHolder.instance.key.type)
        assertEquals(id, DeviceIdProvider.get().value)
    }

    @Test
    fun guardsBeforeStartEngineAndForAKeyOfAnotherType() {
        // A replaced holder is unstarted, which the constructor must reject. The engage built in
        // Before must throw too, so its calls check whichever holder is current rather than one
        // captured when it was built.
        ConfigHolder.instance = ConfigHolder()
        assertTrue(runCatching { EngageBySailthru() }.exceptionOrNull() is IllegalStateException)
        assertTrue(runCatching { engage.trackClick("s", URI("https://a.b"), null) }.exceptionOrNull() is IllegalStateException)
        assertTrue(runCatching { runBlocking { engage.trackPageviewResult(URI("https://a.b"), listOf()) } }.exceptionOrNull() is IllegalStateException)
        Marigold().startEngine(RuntimeEnvironment.getApplication(), "mg-other-key")
        assertTrue(runCatching { EngageBySailthru() }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun attributesAreSetWithTheirTypesThenRemovedThenCleared() {
        // One of each put, so every type name and conversion goes out in a single request.
        val map = AttributeMap().apply {
            putString("s", "v"); putInt("i", 1); putFloat("f", 1.5f); putBoolean("b", true); putDate("d", Date(5))
            putStringArray("sa", arrayListOf("x")); putIntArray("ia", arrayListOf(2)); putFloatArray("fa", arrayListOf(2.5f))
            putBooleanArray("ba", arrayListOf(false)); putDateArray("da", arrayListOf(Date(7)))
        }
        Outcome().also { engage.setAttributes(map, it) }.await()
        val attributes = device().getJSONObject("attributes")
        // Dates are sent as epoch milliseconds: Date(5) becomes 5, and a date array becomes a JSON
        // array, [7] for Date(7).
        assertEquals("""{"type":"date","value":5}""", attributes.getJSONObject("d").toString())
        assertEquals("""{"type":"date","value":[7]}""", attributes.getJSONObject("da").toString())
        assertEquals(listOf("string", "integer", "float", "boolean"), listOf("s", "i", "f", "b").map { attributes.getJSONObject(it).getString("type") })
        assertEquals(1.5, attributes.getJSONObject("f").getDouble("value"), 0.0)
        Outcome().also { engage.removeAttribute("s", it) }.await()
        assertFalse(device().getJSONObject("attributes").has("s"))
        // RULE_REPLACE swaps out the whole set, so only the key just put remains.
        runBlocking { engage.setDeviceAttributes(AttributeMap().apply { putInt("only", 3); mergeRules = MergeRules.RULE_REPLACE }) }
        assertEquals(listOf("only"), device().getJSONObject("attributes").keys().asSequence().toList())
        Outcome().also { engage.clearAttributes(it) }.await()
        assertEquals(0, device().getJSONObject("attributes").length())
    }

    @Test
    fun eventsAreLoggedWithoutEmptyNamesThenCleared() {
        // An empty name must not reach the server, so only the two named events are expected.
        engage.logEvent("", JSONObject())
        engage.logEvent("opened", JSONObject().put("screen", "home"))
        engage.logEvent(EventSource.SOURCE_ST_MOBILE, "closed")
        val events = device().getJSONArray("events")
        // Events go out on their own scope with no handler to await, so the test polls up to 100
        // times at 50 ms, about five seconds, and sorts the names because they may arrive in
        // either order.
        repeat(100) { if (events.length() < 2) Thread.sleep(50) }
        val names = (0 until events.length()).map { events.getJSONObject(it).getString("name") }.sorted()
        assertEquals(listOf("closed", "opened"), names)
        Outcome().also { engage.clearEvents(it.handler()) }.await()
        assertEquals(0, device().getJSONArray("events").length())
    }

    @Test
    fun profileVarsThatAreSetAreGot() {
        Outcome().also { engage.setProfileVars(JSONObject().put("plan", "gold"), it.handler()) }.await()
        val vars = Outcome().also { engage.getProfileVars(it.handler()) }.await() as JSONObject
        assertEquals("gold", vars.getString("plan"))
        // The suspending overload returns the vars directly instead of through a handler.
        assertEquals("gold", runBlocking { engage.getProfileVars() }.getString("plan"))
    }

    @Test
    fun userEmailAndIdAreSet() {
        Outcome().also { engage.setUserEmail("a@b.c", it.handler()) }.await()
        runBlocking { engage.setUserId("user-1") }
        // The email and the user ID both go to the user path, and the stored object must hold both
        // fields.
        assertEquals("""{"email":"a@b.c","user_id":"user-1"}""", device().getJSONObject("user").toString())
    }

    @Test
    fun aPurchaseAndAnAbandonedCartAreLogged() {
        Outcome().also { engage.logPurchase(Purchase(JSONArray().put("book")), it.handler()) }.await()
        val cart = Purchase(JSONArray().put("pen"))
        runBlocking { engage.logAbandonedCart(cart) }
        // logAbandonedCart sets the flag before the request is built, so the stored entry has
        // incomplete true.
        assertTrue(cart.isIncomplete)
        assertEquals("""[{"items":["book"],"incomplete":false},{"items":["pen"],"incomplete":true}]""", device().getJSONArray("purchases").toString())
    }

    @Test
    fun aLinkIsResolvedAndRecordedOrRejectedUnsent() {
        val link = Uri.parse("https://link.example/c?url=https%3A%2F%2Fexample.com%2Fa")
        val outcome = Outcome()
        // The returned URI is the decoded url parameter, while the server records the original
        // link.
        assertEquals(Uri.parse("https://example.com/a"), engage.handleSailthruLink(link, outcome.handler()))
        outcome.await()
        assertEquals(link.toString(), device().getJSONArray("links").getJSONObject(0).getString("url"))
        assertTrue(runCatching { runBlocking { engage.handleSailthruLink(Uri.parse("https://link.example/c")) } }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { engage.handleSailthruLink(Uri.parse("mailto:a@b.c"), null) }.exceptionOrNull() is IllegalArgumentException)
        // Gives any request for a rejected link time to arrive; one stored link shows that none
        // was sent.
        Thread.sleep(200)
        assertEquals(1, device().getJSONArray("links").length())
    }

    @Test
    fun clicksImpressionsAndPageviewsAreTracked() {
        Outcome().also { engage.trackClick("sec", URI("https://a.b/1"), it) }.await()
        Outcome().also { engage.trackImpression("sec", listOf(URI("https://a.b/2")), it) }.await()
        runBlocking { engage.trackPageview(URI("https://a.b/3"), listOf("news")) }
        val events = device().getJSONArray("events")
        // Keys are sorted before comparing, so the order in which the server stored them does not
        // matter; slashes appear escaped, as JSONObject writes them.
        assertEquals("""{"section_id":"sec","type":"click","url":"https:\/\/a.b\/1"}""", sorted(events.getJSONObject(0)))
        assertEquals("""{"section_id":"sec","type":"impression","urls":["https:\/\/a.b\/2"]}""", sorted(events.getJSONObject(1)))
        assertEquals("""{"tags":["news"],"type":"pageview","url":"https:\/\/a.b\/3"}""", sorted(events.getJSONObject(2)))
    }

    private fun sorted(json: JSONObject) = JSONObject(json.keys().asSequence().sorted().associateWith { json.get(it) }).toString()

    @Test
    fun anHttpErrorReachesOnFailureAndFailsTheResult() {
        // Appending /missing to the endpoint makes requests fail with HTTP 404, which must reach
        // onFailure as an HttpError and also fail the Result overload.
        ConfigHolder.instance.endpoint = server.url + "/missing"
        val error = Outcome().also { engage.setUserId("u", it.handler()) }.await() as HttpError
        assertEquals(404, error.statusCode)
        assertTrue(Outcome().also { engage.trackClick("s", URI("https://a.b"), it) }.await() is HttpError)
        assertTrue(runBlocking { engage.setUserIdResult("u") }.exceptionOrNull() is HttpError)
    }

    @Test
    fun diagnosticsAndTheDeviceIdHandlerUseTheEnginesRealValues() {
        val id = ConfigHolder.instance.deviceId
        val text = runBlocking { DiagnosticsTextBuilder().invoke(this) }
        // The package name serves as the app ID, and the device JSON begins right after the Device
        // label.
        assertTrue(text, text.startsWith("Endpoint: ${server.url}\nApp ID: com.altero.pugpigbolt\nDevice ID: $id\nDevice: {"))
        // toString(2) puts a space after each colon, so the ID appears as "id": followed by the
        // quoted value.
        assertTrue(text, text.contains("\"id\": \"$id\""))
        val outcome = Outcome()
        runBlocking { DeviceIdCallback(outcome.handler()).onResult(DeviceIdProvider.get()) }
        assertEquals(id, outcome.await())
    }
}
