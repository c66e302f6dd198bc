/*
 * Wraps a JSON HTTP API behind one client that keeps a cookie jar and a CSRF token between calls.
 * Every method goes through request, which sends the stored cookies and token, saves any returned
 * cookies, parses the body and throws on a non-2xx status. Login and register then call session to
 * get the token, so later write calls carry it, and logout clears both. The list methods unwrap
 * one array field from the response.
 */
package ren.weichao.bark.mobile

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiClient {
    // The system property bark.hub points the client at another hub, such as the stand-in of stubs/.
    private val base = System.getProperty("bark.hub", "https://service.example")
    /**
     * Cookie jar keyed by name, so a later Set-Cookie with the same name replaces the value;
     * insertion order sets the order in the Cookie header.
     */
    private val cookies = LinkedHashMap<String, String>()
    /**
     * Stays empty until session() runs, and while empty no CSRF header is sent.
     */
    private var csrf = ""

    @Throws(IOException::class, JSONException::class)
    fun request(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Accept", "application/json")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
        }
        // Only non-GET requests carry the token, so a POST such as logout sends it and a GET never
        // does.
        if (csrf.isNotEmpty() && method != "GET") {
            connection.setRequestProperty("X-CSRF-Token", csrf)
        }
        if (cookies.isNotEmpty()) {
            val header = cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }
            connection.setRequestProperty("Cookie", header)
        }
        if (body != null) {
            // Getting outputStream connects, so every request property must already be set above.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }

        // Keep only the name=value part of each Set-Cookie header
        connection.headerFields["Set-Cookie"]?.forEach { raw ->
            val pair = raw?.substringBefore(";")?.split("=", limit = 2)
            // A header such as "sid=abc; Path=/" stores sid as abc; limit 2 keeps any later =
            // inside the value, and a part with no = is skipped.
            if (pair != null && pair.size == 2) cookies[pair[0]] = pair[1]
        }
        val response = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        // errorStream can be null, which gives empty text and so an empty object. The stream is
        // closed once read, which frees the connection.
        val text = response?.bufferedReader()?.use { it.readText() }.orEmpty()
        val json = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (connection.responseCode !in 200..299) {
            // Callers see IllegalStateException, with the server's error field or else a fallback
            // message that holds the status code.
            throw IllegalStateException(json.optString("error", "请求失败（${connection.responseCode}）"))
        }
        return json
    }

    @Throws(IOException::class, JSONException::class)
    fun session(): JSONObject {
        val value = request("/api/session")
        // A response without csrfToken sets the token to empty, which stops the header.
        csrf = value.optString("csrfToken")
        return value
    }

    fun login(email: String, password: String) {
        request("/api/user-login", "POST", JSONObject().put("email", email).put("password", password))
        // The login cookies are already stored by request, so this call sends them and picks up
        // the token.
        session()
    }

    fun register(invite: String, email: String, password: String) {
        request(
            "/api/register",
            "POST",
            JSONObject().put("invite", invite).put("email", email).put("password", password),
        )
        session()
    }

    @Throws(IOException::class, JSONException::class)
    fun logout() {
        request("/api/logout", "POST")
        // Local state is cleared only after the logout request succeeds; if it throws, the cookies
        // and token remain.
        cookies.clear()
        csrf = ""
    }

    @Throws(IOException::class, JSONException::class)
    fun overview(): JSONObject = request("/api/overview")

    @Throws(IOException::class, JSONException::class)
    fun messages(): JSONArray = request("/api/messages?limit=100").optJSONArray("messages") ?: JSONArray()

    @Throws(IOException::class, JSONException::class)
    fun devices(): JSONArray = request("/api/devices").optJSONArray("devices") ?: JSONArray()

    @Throws(IOException::class, JSONException::class)
    fun reminders(): JSONArray = request("/api/reminders").optJSONArray("reminders") ?: JSONArray()

    @Throws(IOException::class, JSONException::class)
    fun addDevice(name: String, url: String) {
        request(
            "/api/devices",
            "POST",
            JSONObject().put("name", name).put("barkUrl", url).put("kind", "bark"),
        )
    }
}
