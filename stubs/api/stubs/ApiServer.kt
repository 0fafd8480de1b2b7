/*
 * Stand-in for the platform's HTTP API, which can't be had here. The SDK reaches it at its
 * endpoint setting as `/devices/{device ID}/{section}[/{key}]`. It keeps each device's state in
 * memory, and answers each request with the section that the request read or changed (a list
 * inside an object under its section's name):
 * GET reads; DELETE clears the section, or removes one key; POST adds to a list, or merges into
 * an object (attributes by their merge rule). Anything else is a 404.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.net.InetAddress
import java.net.InetSocketAddress

class ApiServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val devices = mutableMapOf<String, JSONObject>()

    val url = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.createContext("/", ::handle)
        server.start()
    }

    fun stop() = server.stop(0)

    /** The state kept for the device with [id]. */
    @Synchronized
    fun device(id: String): JSONObject = devices.getOrPut(id) {
        JSONObject("""{"attributes": {}, "merge_rule": "RULE_UPDATE", "events": [], "profile_vars": {}, "user": {}, "purchases": [], "links": []}""")
    }

    private fun handle(exchange: HttpExchange) = exchange.use {
        val path = it.requestURI.path.split('/').filter(String::isNotEmpty)
        val text = it.requestBody.bufferedReader().readText()
        val body = if (text.isEmpty()) null else JSONTokener(text).nextValue()
        val answer = if (path.size in 3..4 && path[0] == "devices") {
            answer(device(path[1]), it.requestMethod, path[2], path.getOrNull(3), body)
        } else {
            null
        }
        val bytes = (answer ?: "Not found").toString().toByteArray()
        it.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
        it.responseBody.write(bytes)
    }

    @Synchronized
    private fun answer(device: JSONObject, method: String, section: String, key: String?, body: Any?): Any? {
        val value = device.opt(section)
        when {
            value !is JSONObject && value !is JSONArray -> return null
            key != null && (value !is JSONObject || method != "DELETE") -> return null
            method == "GET" -> {}
            method == "DELETE" && key != null -> (value as JSONObject).remove(key)
            method == "DELETE" -> device.put(section, if (value is JSONArray) JSONArray() else JSONObject())
            method != "POST" -> return null
            value is JSONArray -> value.put(body)
            section == "attributes" -> {
                body as JSONObject
                device.put("merge_rule", body.getString("merge_rule"))
                if (body.getString("merge_rule") == "RULE_REPLACE") device.put(section, JSONObject())
                merge(device.getJSONObject(section), body.getJSONObject("attributes"))
            }
            else -> merge(value as JSONObject, body as JSONObject? ?: JSONObject())
        }
        return if (value is JSONArray) JSONObject().put(section, device.get(section)) else device.get(section)
    }

    private fun merge(into: JSONObject, from: JSONObject) = from.keys().forEach { into.put(it, from.get(it)) }
}

/** Starts the stand-in on the port given, 8080 by default, until the process is stopped. */
fun main(args: Array<String>) {
    println("API stand-in on " + ApiServer(args.firstOrNull()?.toInt() ?: 8080).url)
}
