// Stand-in for the push-message hub that ApiClient talks to, which can't be had here: a small
// working replacement for the tests and the README's start command, not the real hub. It listens
// on 127.0.0.1 only. Users, invite codes, messages, devices and reminders come from the JSON data
// file read at its start (format in README.md); all it answers is computed from that data and from
// what the app sends. State lives in memory for as long as it runs.
package stubs

import fi.iki.elonen.NanoHTTPD
import java.io.DataInputStream
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Constructing the hub reads the data file and starts serving at once; with port 0 the url
 * property reports the port actually bound. Requests are handled one at a time. The sid cookie
 * picks the session, and an unknown cookie gets a fresh signed-out session instead. Every non-GET
 * request must carry that session's token in X-CSRF-Token, so a client first calls GET
 * /api/session to learn the cookie and token. The JSON body and the "method path" pair then choose
 * the answer. A Failure thrown on the way becomes a JSON error with its status, and a newly opened
 * session is sent back as a Set-Cookie. Message, device and reminder ids are positions in the
 * user's lists, not stored keys.
 */
class HubStub(dataFile: File, port: Int = 0) : NanoHTTPD("127.0.0.1", port) {
    private class User(val email: String, val password: String, data: JSONObject) {
        val messages = data.optJSONArray("messages") ?: JSONArray()
        val reminders = data.optJSONArray("reminders") ?: JSONArray()
        val devices = data.optJSONArray("devices") ?: JSONArray()
    }

    private class Session(val user: User?, val csrf: String = UUID.randomUUID().toString())

    private class Failure(val status: Response.Status, message: String) : Exception(message)

    private val users = LinkedHashMap<String, User>()
    private val invites = HashSet<String>()
    private val sessions = HashMap<String, Session>()

    init {
        val data = JSONObject(dataFile.readText())
        data.optJSONArray("invites")?.let { list -> (0 until list.length()).forEach { invites += list.getString(it) } }
        data.optJSONArray("users")?.let { list ->
            (0 until list.length()).map { list.getJSONObject(it) }.forEach {
                users[it.getString("email")] = User(it.getString("email"), it.getString("password"), it)
            }
        }
        start(SOCKET_READ_TIMEOUT, true)
    }

    val url get() = "http://127.0.0.1:$listeningPort"

    @Synchronized
    override fun serve(request: IHTTPSession): Response {
        val sid = request.headers["cookie"].orEmpty().split(";").map { it.trim() }
            .firstOrNull { it.startsWith("sid=") }?.substring(4)
        var newSid: String? = null
        // A request without a known session, and each sign-in, ends the old session and opens a
        // new one with a new cookie and CSRF token.
        fun open(user: User?): Session {
            sessions.remove(sid)
            newSid = UUID.randomUUID().toString()
            return Session(user).also { sessions[newSid!!] = it }
        }
        val response = try {
            val current = sessions[sid] ?: open(null)
            if (request.method != Method.GET && request.headers["x-csrf-token"] != current.csrf) {
                throw Failure(Response.Status.FORBIDDEN, "CSRF 校验失败，请刷新后重试")
            }
            val body = readBody(request)
            fun field(name: String) = body.optString(name).trim()
            fun user() = current.user ?: throw Failure(Response.Status.UNAUTHORIZED, "请先登录")
            val answer: JSONObject = when ("${request.method} ${request.uri}") {
                "GET /api/session" -> JSONObject().put("authed", current.user != null)
                    .put("actor", current.user?.let { JSONObject().put("email", it.email) })
                    .put("csrfToken", current.csrf)
                "POST /api/user-login" -> {
                    if (field("email").isEmpty() || body.optString("password").isEmpty()) throw badRequest("请填写邮箱和密码")
                    val user = users[field("email")]?.takeIf { it.password == body.optString("password") }
                        ?: throw Failure(Response.Status.UNAUTHORIZED, "邮箱或密码错误")
                    open(user)
                    JSONObject().put("ok", true)
                }
                "POST /api/register" -> {
                    val email = field("email")
                    if (email.isEmpty() || body.optString("password").isEmpty()) throw badRequest("请填写邮箱和密码")
                    if (field("invite") !in invites) throw badRequest("邀请码无效或已被使用")
                    if (email in users) throw Failure(Response.Status.CONFLICT, "该邮箱已注册")
                    invites -= field("invite")
                    open(User(email, body.optString("password"), JSONObject()).also { users[email] = it })
                    JSONObject().put("ok", true)
                }
                "POST /api/logout" -> {
                    sessions.remove(sid)
                    JSONObject().put("ok", true)
                }
                "GET /api/overview" -> {
                    val today = objects(user().messages).filter { it.optInt("daysAgo") == 0 }
                    val counts = JSONObject().put("total", today.size)
                    listOf("ok", "partial", "failed").forEach { status -> counts.put(status, today.count { it.optString("status") == status }) }
                    JSONObject().put("today", counts)
                }
                "GET /api/messages" -> {
                    val limit = request.parameters["limit"]?.firstOrNull()?.toIntOrNull() ?: Int.MAX_VALUE
                    // The file lists messages in the order they came; newest first is fewest days
                    // ago, then latest in the file.
                    val messages = objects(user().messages).withIndex()
                        .sortedWith(compareBy({ it.value.optInt("daysAgo") }, { -it.index })).take(limit)
                        .map { (index, it) ->
                            JSONObject().put("id", "m${index + 1}").put("sourceName", it.optString("sourceName"))
                                .put("title", it.optString("title")).put("bodyPreview", it.optString("body").take(60))
                                .put("status", it.optString("status"))
                        }
                    JSONObject().put("messages", JSONArray(messages))
                }
                "GET /api/devices" -> JSONObject().put("devices", JSONArray(objects(user().devices).mapIndexed { index, it ->
                    JSONObject().put("id", "d${index + 1}").put("name", it.optString("name"))
                        .put("kind", it.optString("kind")).put("barkUrlMasked", mask(it.optString("barkUrl")))
                }))
                "POST /api/devices" -> {
                    if (field("name").isEmpty() || field("barkUrl").isEmpty()) throw badRequest("请填写名称和地址")
                    val device = JSONObject().put("name", field("name")).put("barkUrl", field("barkUrl"))
                        .put("kind", field("kind").ifEmpty { "bark" })
                    val devices = user().devices.put(device)
                    JSONObject().put("id", "d${devices.length()}")
                }
                "GET /api/reminders" -> JSONObject().put("reminders", JSONArray(objects(user().reminders).mapIndexed { index, it ->
                    JSONObject().put("id", "r${index + 1}").put("name", it.optString("name")).put("month", it.optInt("month"))
                        .put("day", it.optInt("day")).put("advanceDays", it.optInt("advanceDays"))
                }))
                else -> return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "")
            }
            json(Response.Status.OK, answer)
        } catch (e: Failure) {
            json(e.status, JSONObject().put("error", e.message))
        }
        newSid?.let { response.addHeader("Set-Cookie", "sid=$it; Path=/; HttpOnly") }
        return response
    }

    private fun badRequest(message: String) = Failure(Response.Status.BAD_REQUEST, message)

    private fun json(status: Response.Status, value: JSONObject) =
        newFixedLengthResponse(status, "application/json; charset=utf-8", value.toString())

    // The body is read as UTF-8 whatever the request's content type says.
    private fun readBody(request: IHTTPSession): JSONObject {
        val bytes = ByteArray(request.headers["content-length"]?.toIntOrNull() ?: 0)
        DataInputStream(request.inputStream).readFully(bytes)
        val text = String(bytes, Charsets.UTF_8)
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    // Keeps the address up to the path and the first three characters of the key that follows.
    private fun mask(url: String): String {
        val cut = url.indexOf('/', url.indexOf("://") + 3)
        return if (cut < 0) url else url.substring(0, cut + 1) + url.substring(cut + 1).take(3) + "****"
    }
}
