// Stand-in for the app's backend (not available here): an HTTP server on 127.0.0.1 with in-memory
// state, started in-process by tests and by the start command. It serves the endpoints of
// melnovio.tenacity.tas.ApiServer, each a POST to its own name with form fields, and answers the
// envelope {code, message, serverTime, data} (code 0 = success).
package backend

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** A business error: the request is answered with this code and message. */
class ApiError(val code: Int, override val message: String) : RuntimeException(message)

fun fail(code: Int, message: String): Nothing = throw ApiError(code, message)

/** One uploaded file of a multipart request. */
class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray)

/** What a handler sees of a request: its fields (query and form) and files, and the session's user. */
class Request(private val params: Map<String, String>, val parts: List<Part>, private val user: User?) {
    /** The signed-in user; only routes that need a session may read it. */
    val me: User get() = user ?: fail(Backend.NOT_SIGNED_IN, "请先登录")

    fun stringOrNull(name: String): String? = params[name]
    fun string(name: String): String = params[name] ?: fail(Backend.BAD_REQUEST, "缺少参数 $name")
    fun intOrNull(name: String): Int? = params[name]?.let { it.toIntOrNull() ?: fail(Backend.BAD_REQUEST, "参数 $name 无效") }
    fun int(name: String): Int = intOrNull(name) ?: fail(Backend.BAD_REQUEST, "缺少参数 $name")
}

private class Route(val session: Boolean, val handler: (Request) -> Any?)

object Backend {
    const val OK = 0
    const val BAD_REQUEST = 1001
    const val NOT_SIGNED_IN = 4000
    const val WRITTEN_OFF = 4022
    const val NO_COINS = 3001
    const val NOT_IMPLEMENTED = 5001

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val routes = HashMap<String, Route>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The base url the app reaches the backend at, e.g. "http://127.0.0.1:40123/". */
    lateinit var baseUrl: String
        private set

    /** What passReview runs: each area adds how it passes its pending items. */
    internal val reviewers = ArrayList<() -> Unit>()

    init {
        registerAccountRoutes()
        registerFileRoutes()
        registerUserRoutes()
        registerFeedRoutes()
        registerCallRoutes()
        registerWalletRoutes()
        registerGiftRoutes()
        registerChatRoutes()
        registerExploreRoutes()
        registerAlbumRoutes()
        registerRankingRoutes()
        registerInviteRoutes()
        registerHostRoutes()
        registerSysMessageRoutes()
    }

    /**
     * Starts the server once (later calls return the same url) and publishes the RSA public key in
     * the system property "backendPublicKey" for the native stand-in. Returns the base url.
     */
    @Synchronized
    fun start(): String {
        if (server != null) {
            return baseUrl
        }
        val pool = Executors.newCachedThreadPool { runnable -> Thread(runnable, "backend").apply { isDaemon = true } }
        val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        httpServer.createContext("/") { exchange -> handle(exchange) }
        httpServer.executor = pool
        httpServer.start()
        baseUrl = "http://127.0.0.1:${httpServer.address.port}/"
        System.setProperty("backendPublicKey", Sealer.publicKey)
        server = httpServer
        executor = pool
        return baseUrl
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** The last SMS code sent to this phone (the SMS gateway's log), or null. */
    fun lastSmsCode(phone: String): String? = synchronized(State) {
        State.smsLog.lastOrNull { it.first == phone }?.second
    }

    /** The newest app version (versionCode) the config reports; the build's own is 1. */
    @Volatile
    var versionNo = 1

    /** Test-only: the moderators pass everything waiting for review. */
    fun passReview() = synchronized(State) { reviewers.forEach { it() } }

    /** Test-only: adds n coins to a user's balance. Nothing in the API credits coins. */
    fun creditCoins(userId: Int, n: Int) = synchronized(State) {
        val user = State.users[userId] ?: throw IllegalArgumentException("no user $userId")
        State.record(user, false, n, "topup")
        onTopUp(user, n)
    }

    /** Declares an endpoint; session = true answers 4000 to a request without a valid x-auth-token. */
    internal fun route(name: String, session: Boolean = true, handler: (Request) -> Any?) {
        routes[name] = Route(session, handler)
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath.removePrefix("/")
            if (exchange.requestMethod == "GET" && path.startsWith("files/")) {
                serveFile(exchange, path)
                return
            }
            val body = exchange.requestBody.readBytes()
            val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
            val params = HashMap<String, String>()
            parseForm(exchange.requestURI.rawQuery, params)
            var parts = emptyList<Part>()
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(String(body, Charsets.UTF_8), params)
            } else if (contentType.startsWith("multipart/form-data")) {
                val boundary = contentType.substringAfter("boundary=", "").trim('"')
                parts = parseMultipart(body, boundary)
            }
            val token = exchange.requestHeaders.getFirst("x-auth-token")
            val envelope = synchronized(State) { dispatch(path, params, parts, token) }
            send(exchange, 200, "application/json; charset=utf-8", gson.toJson(envelope).toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            e.printStackTrace()
            send(exchange, 500, "text/plain", (e.message ?: "error").toByteArray(Charsets.UTF_8))
        } finally {
            exchange.close()
        }
    }

    private fun dispatch(path: String, params: Map<String, String>, parts: List<Part>, token: String?): Map<String, Any?> {
        val route = routes[path] ?: return envelope(NOT_IMPLEMENTED, "not implemented: $path", null)
        val user = token?.takeIf { it.isNotEmpty() }?.let { State.tokens[it] }?.let { State.users[it] }
        if (route.session) {
            if (user == null) {
                return envelope(NOT_SIGNED_IN, "请先登录", null)
            }
            if (user.writtenOff) {
                return envelope(WRITTEN_OFF, "账号已注销", null)
            }
        }
        return try {
            envelope(OK, "success", route.handler(Request(params, parts, user)))
        } catch (e: ApiError) {
            envelope(e.code, e.message, null)
        }
    }

    private fun envelope(code: Int, message: String, data: Any?): Map<String, Any?> =
        mapOf("code" to code, "message" to message, "serverTime" to System.currentTimeMillis(), "data" to data)

    private fun serveFile(exchange: HttpExchange, path: String) {
        val file = synchronized(State) { State.files[path.removePrefix("files/").substringBefore('/')] }
        if (file == null) {
            send(exchange, 404, "text/plain", "not found".toByteArray())
        } else {
            send(exchange, 200, file.contentType, file.bytes)
        }
    }

    private fun send(exchange: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.responseHeaders.set("Cache-Control", "no-store")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) {
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    private fun parseForm(text: String?, into: MutableMap<String, String>) {
        if (text.isNullOrEmpty()) {
            return
        }
        for (pair in text.split('&')) {
            if (pair.isEmpty()) continue
            val key = URLDecoder.decode(pair.substringBefore('='), Charsets.UTF_8)
            into[key] = URLDecoder.decode(pair.substringAfter('=', ""), Charsets.UTF_8)
        }
    }

    private fun parseMultipart(body: ByteArray, boundary: String): List<Part> {
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val headerEnd = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
        val parts = ArrayList<Part>()
        var at = indexOf(body, delimiter, 0)
        while (at >= 0) {
            val start = at + delimiter.size + 2
            // "--boundary--" closes the body
            if (start > body.size || body[start - 2] == '-'.code.toByte()) break
            val next = indexOf(body, delimiter, start)
            val split = indexOf(body, headerEnd, start)
            if (next < 0 || split < 0 || split > next) break
            val headers = String(body, start, split - start, Charsets.UTF_8)
            val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) } ?: ""
            parts += Part(
                name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: "",
                fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1),
                contentType = headers.lines().firstOrNull { it.startsWith("Content-Type:", ignoreCase = true) }
                    ?.substringAfter(':')?.trim(),
                bytes = body.copyOfRange(split + headerEnd.size, next - 2),
            )
            at = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        var i = from
        while (i <= data.size - pattern.size) {
            var j = 0
            while (j < pattern.size && data[i + j] == pattern[j]) j++
            if (j == pattern.size) return i
            i++
        }
        return -1
    }
}
