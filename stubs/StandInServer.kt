// A plain stand-in for the Chief server. The real server runs people's agents on other computers and is not
// rebuilt here: this one only lets the app's own code run. It listens on 127.0.0.1, answers what the app calls
// (sign-in, /healthz, POST /agent/api/v1/<tool>, the owner and core paths, server-sent events) and keeps
// everything in memory, so what a person makes or sends is what later calls return. Mail it would send (sign-in
// codes) goes to its log instead. Tools are registered by area in the files beside this one.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** A refusal, answered as `{"error": {code, message, reason}}` with [status]. */
class Refusal(val status: Int, val code: String, message: String, val reason: String? = null) : Exception(message)

/** One person on this server, with what they made so far. */
class Account(val id: String, val email: String, val name: String) {
    /** Each area keeps its records here, by kind (e.g. "spaces"), newest last. */
    val records = ConcurrentHashMap<String, MutableList<JsonObject>>()
    fun list(kind: String): MutableList<JsonObject> = records.getOrPut(kind) { CopyOnWriteArrayList() }
}

/** Who acts in the driver's `as` action: [who] as the script names it (Chief, a person's e-mail, a computer's name),
 *  towards [me], the account that signed in last, with the script's [words]. */
class Party(val server: StandInServer, val me: Account, val who: String, val words: List<String>)

/** A tool call: who asked, from which device, with which arguments. */
class ToolCall(val server: StandInServer, val account: Account, val device: String, val args: JsonObject, val org: String?) {
    fun string(key: String): String? = (args[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    fun need(key: String): String = string(key)?.takeIf { it.isNotBlank() }
        ?: throw Refusal(400, "invalid_input", "$key is needed.")
}

class StandInServer(
    /** Accounts that can sign in with a password, by email: those this server started with (any other account is new,
     *  made when first named, e.g. at its first sign-in). */
    val passwords: Map<String, String> = emptyMap(),
    /** How long an access token lasts, in seconds. */
    var accessSeconds: Long = 900,
) : AutoCloseable {
    /** Prints each request and its status. */
    var log = false
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val random = SecureRandom()
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Whether the app is pointed at the https side: [origin], and every link the stand-in hands out, name it then. */
    var https = false
    val origin: String get() = if (https) secureOrigin else "http://127.0.0.1:${http.address.port}"

    /** The same server over https, with the self-signed certificate the tests trust (src/test/resources), for what
     *  the app only takes from a secure server (a computer's hand-off link). */
    private val tls = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val secureOrigin: String get() = "https://127.0.0.1:${tls.address.port}"

    /** What the server would have mailed: "to <email>: <code>". */
    val mail = CopyOnWriteArrayList<String>()
    val accounts = ConcurrentHashMap<String, Account>()
    private val mailCodes = ConcurrentHashMap<String, String>()
    /** When codes were mailed to each address (ms), for the limit of [MAIL_CODES] codes in [MAIL_WINDOW_MS]. */
    private val mailedAt = ConcurrentHashMap<String, MutableList<Long>>()
    private val oneTimeCodes = ConcurrentHashMap<String, Pair<Account, String?>>()
    private val challenges = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, Pair<Account, String>>()
    private val accessTokens = ConcurrentHashMap<String, Triple<Account, String, Long>>()
    private val reportTokens = ConcurrentHashMap<String, Account>()
    val pushTokens = ConcurrentHashMap<String, String>()

    /** The tools, by name. */
    val tools = ConcurrentHashMap<String, (ToolCall) -> JsonElement>()

    /** What other parties do (Chief, another person, a computer, an agent), by verb, for the driver's `as` action;
     *  each area adds its own. Answers what it did, in a line. */
    val others = ConcurrentHashMap<String, (Party) -> String>()
    /** The account that signed in last (the app's, for the driver). */
    @Volatile var lastSignedIn: Account? = null

    /** Other paths (owner and core), by "METHOD /path-prefix". */
    val routes = ConcurrentHashMap<String, (Request) -> Answer>()

    /** [bytes] is the body as it came (a file's, for one); [body] the same read as text. */
    class Request(val method: String, val path: String, val query: Map<String, String>, val body: String, val account: Account?, val exchange: HttpExchange, val bytes: ByteArray = body.encodeToByteArray())
    /** [bytes] is what is sent: [body]'s, unless given (a file's). */
    class Answer(val status: Int, val body: String, val type: String = "application/json", val headers: Map<String, String> = emptyMap(), val bytes: ByteArray = body.encodeToByteArray())

    init {
        http.executor = Executors.newCachedThreadPool { Thread(it, "stand-in").apply { isDaemon = true } }
        http.createContext("/") { exchange -> exchange.use { serve(it) } }
        tls.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply {
            val keys = KeyStore.getInstance("PKCS12").apply {
                load(StandInServer::class.java.getResourceAsStream("/standin-tls.p12"), "standin".toCharArray())
            }
            init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, "standin".toCharArray()) }.keyManagers, null, null)
        })
        tls.executor = http.executor
        tls.createContext("/") { exchange -> exchange.use { serve(it) } }
        registerAll(this)
    }

    fun start(): StandInServer = apply { http.start(); tls.start() }
    override fun close() { http.stop(0); tls.stop(0) }

    /** The account whose id is [id], if any. */
    fun accountWithId(id: String?): Account? = accounts.values.firstOrNull { it.id == id }

    fun account(email: String): Account = accounts.getOrPut(email.trim().lowercase()) {
        val local = email.substringBefore('@')
        Account(UUID.randomUUID().toString(), email.trim().lowercase(), local.replaceFirstChar { it.uppercase() })
    }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val raw = exchange.requestBody.readBytes()
        val answer = try {
            route(exchange.requestMethod, path, query, raw, exchange)
        } catch (refusal: Refusal) {
            Answer(refusal.status, buildJsonObject {
                put("error", buildJsonObject {
                    put("code", refusal.code)
                    put("message", refusal.message)
                    refusal.reason?.let { put("reason", it) }
                })
            }.toString())
        }
        if (log) println("stand-in server: ${exchange.requestMethod} $path -> ${answer.status}")
        if (answer.status < 0) return // already answered (a stream)
        answer.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.responseHeaders.add("Content-Type", answer.type)
        val bytes = answer.bytes
        exchange.sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun route(method: String, path: String, query: Map<String, String>, raw: ByteArray, exchange: HttpExchange): Answer {
        val body = raw.decodeToString()
        val fields by lazy { parse(body) }
        when ("$method $path") {
            "GET /healthz" -> return ok(buildJsonObject { put("ok", true) })
            // The memory map's page (the app loads it in a WebView, with no sign-in): it speaks the app's bridge and
            // lists what the map the app hands it holds, where the real page draws it.
            "GET /memory/map" -> return Answer(200, MEMORY_MAP_PAGE, "text/html")
            "POST /auth/device/mail-code" -> {
                val email = fields.text("email")
                if (!email.contains('@')) throw Refusal(400, "invalid_input", "That isn't an email address.")
                // One address may be mailed only so many codes in a while; the answer says when the next may go.
                val now = System.currentTimeMillis()
                val sent = mailedAt.getOrPut(email.lowercase()) { CopyOnWriteArrayList() }.apply { removeIf { now - it >= MAIL_WINDOW_MS } }
                if (sent.size >= MAIL_CODES) return Answer(429, buildJsonObject {
                    put("error", buildJsonObject { put("code", "rate_limited"); put("message", "Too many codes for $email.") })
                }.toString(), headers = mapOf("Retry-After" to ((sent.min() + MAIL_WINDOW_MS - now + 999) / 1000).toString()))
                sent += now
                val code = (1..8).map { "ABCDEFGHJKMNPQRSTUVWXYZ23456789"[random.nextInt(31)] }.joinToString("")
                mailCodes[email.lowercase()] = code
                mail += "to ${email.lowercase()}: ${code.take(4)}-${code.drop(4)}"
                println("stand-in server: mailed sign-in code ${code.take(4)}-${code.drop(4)} to $email")
                return ok(buildJsonObject { put("sent", true) })
            }
            "POST /auth/device/mail-code/redeem" -> {
                val email = fields.text("email").lowercase()
                val code = fields.text("code").replace("-", "").uppercase()
                if (mailCodes[email] != code) throw Refusal(401, "unauthorized", "That code isn't right.", "invalid_credentials")
                mailCodes.remove(email)
                return ok(grant(account(email), fields))
            }
            "POST /auth/device/password" -> {
                val email = fields.text("email").lowercase()
                if (passwords[email] == null || passwords[email] != fields.text("password")) {
                    throw Refusal(401, "unauthorized", "That email and password don't match.", "invalid_credentials")
                }
                return ok(grant(account(email), fields))
            }
            "GET /auth/login/google" -> {
                // Stands in for Google's consent: the person it signs in is google@<this server>.
                val code = token()
                challenges[code] = query["code_challenge"].orEmpty()
                oneTimeCodes[code] = account("google@stand-in.test") to null
                return Answer(302, "", headers = mapOf("Location" to "chief://auth/callback?code=$code"))
            }
            // Stands in for Google's consent to the person's Google photo, which the stand-in draws: it sends the
            // browser back to the app.
            "GET /pictures/google" -> {
                googlePhoto(query["ticket"])
                return Answer(302, "", headers = mapOf("Location" to "chief://picture?result=imported"))
            }
            "POST /auth/desktop/exchange" -> {
                val code = fields.text("code")
                val challenge = challenges.remove(code)
                val verifier = fields.text("code_verifier")
                val computed = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                val (account, _) = oneTimeCodes.remove(code) ?: throw Refusal(401, "unauthorized", "That code has expired.", "code_expired")
                if (challenge != computed) throw Refusal(401, "unauthorized", "That code isn't right.", "invalid_code")
                signedInWithGoogle(account)
                return ok(grant(account, fields))
            }
            "POST /auth/device/redeem" -> {
                val (account, conversation) = oneTimeCodes.remove(fields.text("code"))
                    ?: throw Refusal(401, "unauthorized", "That code was used or has expired.", "invalid_code")
                // A computer's Chief program (any platform but the app's) redeeming the code brings that computer in, as the
                // device its sign-in records.
                val granted = grant(account, fields, conversation)
                val platform = (fields as? JsonObject)?.get("platform")?.jsonPrimitive?.content
                if (platform != null && platform != "android") computerSignsIn(account, (fields as JsonObject)["device_name"]?.jsonPrimitive?.content ?: "Your computer",
                    ((fields as JsonObject)["tools"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }, granted["device_id"]!!.jsonPrimitive.content)
                return ok(granted)
            }
            "POST /auth/desktop/refresh" -> {
                val (account, device) = refreshTokens.remove(fields.text("refresh_token"))
                    ?: throw Refusal(401, "unauthorized", "This session has ended.", "invalid_credentials")
                val refresh = token()
                refreshTokens[refresh] = account to device
                return ok(buildJsonObject {
                    put("access_token", access(account, device))
                    put("refresh_token", refresh)
                    put("expires_in", accessSeconds)
                    put("report_token", reportToken(account))
                })
            }
            "POST /auth/desktop/logout" -> {
                refreshTokens.remove(fields.text("refresh_token"))
                return ok(buildJsonObject { put("ok", true) })
            }
        }
        // Reports go with the sign-in's report token rather than the access token.
        val account = bearer(exchange) ?: reportTokens[token(exchange)]?.takeIf { path.startsWith("/api/v1/reports/") }
        if (method == "POST" && path.startsWith("/agent/api/v1/")) {
            val who = account ?: throw Refusal(401, "unauthorized", "Sign in again.")
            val name = path.removePrefix("/agent/api/v1/")
            val tool = tools[name] ?: throw Refusal(404, "unknown_tool", "There is no tool $name.")
            val org = exchange.requestHeaders.getFirst("X-Chief-Org") ?: exchange.requestHeaders.getFirst("X-Chief-Default-Org")
            return ok(tool(ToolCall(this, who, accessTokens[token(exchange)]!!.second, fields as? JsonObject ?: JsonObject(emptyMap()), org)))
        }
        val handler = routes.entries.filter { (key, _) -> key.substringBefore(' ') == method && path.startsWith(key.substringAfter(' ')) }
            .maxByOrNull { it.key.length }?.value
            ?: throw Refusal(404, "not_found", "Nothing is at $method $path.")
        if (account == null) throw Refusal(401, "unauthorized", "Sign in again.")
        return handler(Request(method, path, query, body, account, exchange, raw))
    }

    private fun token(exchange: HttpExchange) =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()

    private fun bearer(exchange: HttpExchange): Account? {
        val (account, _, until) = accessTokens[token(exchange)] ?: return null
        return account.takeIf { System.currentTimeMillis() < until }
    }

    /** Ends every access token now, as time passing would; refresh tokens stay good. */
    fun expireAccess() = accessTokens.replaceAll { _, (a, d, _) -> Triple(a, d, 0L) }

    /** The hand-off code made last: what the phone shows by its QR code, for the computer that scans it. */
    @Volatile var lastHandoff: String? = null

    /** A one-time code that signs [account] in on another device (a hand-off), optionally into a conversation. */
    fun handoffCode(account: Account, conversation: String? = null): String =
        token().also {
            oneTimeCodes[it] = account to conversation
            lastHandoff = it
            // Shown only by its QR or link in the app; the log says it for whoever plays the other device.
            if (log) println("stand-in server: hand-off code $it for ${account.email}")
        }

    private fun grant(account: Account, fields: JsonElement, conversation: String? = null): JsonObject {
        val device = (fields as? JsonObject)?.get("device_id")?.jsonPrimitive?.content ?: UUID.randomUUID().toString()
        val refresh = token()
        refreshTokens[refresh] = account to device
        lastSignedIn = account
        // The device is on the account's list of devices (Keys.kt's chief_device_list) from its sign-in on.
        val name = (fields as? JsonObject)?.get("device_name")?.jsonPrimitive?.content ?: "A device"
        account.list("devices").removeIf { it["id"]?.jsonPrimitive?.content == device }
        account.list("devices") += buildJsonObject { put("id", device); put("name", name); put("kind", if ((fields as? JsonObject)?.get("platform")?.jsonPrimitive?.content == "android") "phone" else "computer"); put("lastSeen", java.time.Instant.now().toString()) }
        return buildJsonObject {
            put("access_token", access(account, device))
            put("refresh_token", refresh)
            put("user_id", account.id)
            put("device_id", device)
            put("expires_in", accessSeconds)
            put("report_token", reportToken(account))
            conversation?.let { put("return_conversation_id", it) }
        }
    }

    private fun reportToken(account: Account): String = token().also { reportTokens[it] = account }

    private fun access(account: Account, device: String): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val head = b64.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
        val claims = buildJsonObject {
            put("sub", account.id)
            put("name", account.name)
            put("email", account.email)
            put("device_id", device)
            put("exp", System.currentTimeMillis() / 1000 + accessSeconds)
        }
        val jwt = "$head.${b64.encodeToString(claims.toString().toByteArray())}.${token()}"
        accessTokens[jwt] = Triple(account, device, System.currentTimeMillis() + accessSeconds * 1000)
        return jwt
    }

    fun token(): String = ByteArray(24).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun parse(body: String): JsonElement =
        if (body.isBlank()) JsonNull else runCatching { json.parseToJsonElement(body) }.getOrElse {
            throw Refusal(400, "invalid_input", "The body isn't JSON.")
        }

    private fun JsonElement.text(key: String): String =
        ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.content ?: throw Refusal(400, "invalid_input", "$key is needed.")

    fun ok(value: JsonElement) = Answer(200, value.toString())

    companion object {
        const val MAIL_CODES = 3
        const val MAIL_WINDOW_MS = 10 * 60_000L
        private val MEMORY_MAP_PAGE = """<!doctype html><meta name="viewport" content="width=device-width"><ul id="m"></ul><script>
            const post = (type, body) => chiefMemoryHost.post(JSON.stringify({chiefMemory: 1, type, id: "p" + Date.now() + Math.random().toString(16).slice(2, 8), body}))
            window.chiefMemory = { receive(text) {
              const e = JSON.parse(text), map = e.body.map, t = performance.now()
              if (e.type !== "scene") return
              m.replaceChildren(...["sources", "people", "projects"].flatMap(k => map[k] || []).map(x => Object.assign(document.createElement("li"), {textContent: x.name || x.source})))
              post("drawn", {revision: map.revision, firstFrameMs: Math.round(performance.now() - t), readyMs: Math.round(t)})
              post("seen", {revision: map.revision})
            } }
            post("ready", {protocol: 1, renderer: "stand-in"})
            </script>"""
    }
}

/** Every area's tools and paths; each file beside this one adds its own. */
internal fun registerAll(server: StandInServer) {
    server.routes["DELETE /api/devices/push-token"] = { request ->
        server.pushTokens.remove(request.account!!.id)
        server.ok(buildJsonObject { put("ok", true) })
    }
    server.routes["POST /api/devices/push-token"] = { request ->
        val token = (server.json.parseToJsonElement(request.body) as JsonObject)["push_token"]?.jsonPrimitive?.content
            ?: throw Refusal(400, "invalid_input", "push_token is needed.")
        server.pushTokens[request.account!!.id] = token
        server.ok(buildJsonObject { put("ok", true) })
    }
    registerShell(server)
    registerChat(server)
    registerThread(server)
    registerAgents(server)
    registerCaps(server)
    registerSpaces(server)
    registerMemory(server)
    registerKeys(server)
    registerOthers(server)
}

/** Handy builders for the areas' answers. */
fun items(list: List<JsonElement>, key: String = "items") = buildJsonObject { put(key, JsonArray(list)) }

/** The SHA-256 of [bytes] (of [text]'s UTF-8), in hex. */
internal fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
internal fun sha256(text: String): String = sha256(text.toByteArray())
