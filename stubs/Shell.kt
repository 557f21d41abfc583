// Part of the stand-in Chief server (see StandInServer.kt): what it answers for the start, sign-in, settings, account menu, push and widget.
package stubs

import java.time.Instant
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** What the shell's tools keep for one person. */
class ShellState {
    /** The account's settings, as chief_account_update leaves them. */
    val settings = Collections.synchronizedMap(LinkedHashMap<String, JsonElement>())
    /** chief_notification_settings: the account's values and revision, and each device's sound (a conversation's mode is
     *  the chat area's). */
    val notify = Collections.synchronizedMap(LinkedHashMap<String, JsonElement>(mapOf(
        "notify" to JsonPrimitive("messages"), "mobile" to JsonPrimitive("always"), "previews" to JsonPrimitive(true),
        "pausedUntil" to JsonNull, "quietHours" to JsonNull)))
    var notifyRevision = 0
    val sound = Collections.synchronizedMap(HashMap<String, Pair<Boolean, Int>>())
    /** chief_notification_device: each device's last report, and its tests by request key. */
    val devices = Collections.synchronizedMap(HashMap<String, JsonObject>())
    val tests = Collections.synchronizedMap(LinkedHashMap<String, String>())
    /** The owner's picture: its bytes and where it came from. */
    var picture: ByteArray? = null
    var pictureOwner: String? = null
}

private val states = Collections.synchronizedMap(WeakHashMap<Account, ShellState>())
fun shellOf(account: Account): ShellState = synchronized(states) { states.getOrPut(account) { ShellState() } }
/** The account's settings (chief_account_update), for any area to read. */
fun settingsOf(account: Account): MutableMap<String, JsonElement> = shellOf(account).settings

/** Cards still waiting on the person (Card.waiting: a state, else status, of "waiting" or "open", or none), and what
 *  was asked of her and is not answered yet (the asks her Waiting door lists). */
fun waitingCards(account: Account): Int = account.list("cards").count {
    ((it["state"] ?: it["status"]) as? JsonPrimitive)?.content.let { s -> s == null || s == "waiting" || s == "open" }
} + account.list("asks").count { (it["answer"] ?: JsonNull) is JsonNull }

/** The sync models, each drawn from the records the areas keep under the same kind (`account.list(kind)`, by `id`). */
private val syncKinds = mapOf(
    "person" to "people", "card" to "cards", "board_item" to "board", "agent" to "agents",
    "computer" to "computers", "session" to "sessions", "cap" to "caps", "connection" to "connections",
)

/** Who asked to import their Google photo, by the ticket in the page's address the app opens. */
private val googleTickets = ConcurrentHashMap<String, Account>()

/** The person's Google photo (a plain one drawn here) becomes their picture, for the page's [ticket]. */
internal fun googlePhoto(ticket: String?) {
    val account = googleTickets.remove(ticket) ?: throw Refusal(404, "not_found", "That page has expired.")
    val photo = java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_RGB).apply { createGraphics().apply { color = java.awt.Color(0x4285F4); fillRect(0, 0, 96, 96) } }
    shellOf(account).apply { picture = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(photo, "jpg", it) }.toByteArray(); pictureOwner = "google" }
}

internal fun registerShell(server: StandInServer) {
    val tools = server.tools
    tools["chief_status"] = { call ->
        val a = call.account
        val personal = buildJsonObject {
            put("id", "personal-" + a.id.take(8)); put("name", "Personal"); put("kind", "personal"); put("role", "admin")
        }
        buildJsonObject {
            put("person", buildJsonObject {
                put("id", a.id); put("coreId", a.id); put("name", a.name); put("email", a.email)
                put("advanced", settingsOf(a)["advanced"] ?: JsonPrimitive(false))
            })
            put("org", personal)
            put("orgs", JsonArray(listOf(personal) + a.list("orgs")))
        }
    }
    tools["chief_account_update"] = { call ->
        val settings = settingsOf(call.account)
        settings.putAll(call.args)
        buildJsonObject { put("settings", JsonObject(settings.toMap())) }
    }

    // Notification preferences: the account's values and a device's sound; each a revision.
    tools["chief_notification_settings"] = { call ->
        val s = shellOf(call.account)
        val revision = (call.args["revision"] as? JsonPrimitive)?.intOrNull
        val values = call.args["values"] as? JsonObject
        synchronized(s) {
            when {
                call.args["device"] != null -> {
                    val (on, at) = s.sound[call.device] ?: (true to 0)
                    if (values != null) {
                        if (revision != at) throw Refusal(409, "conflict", "Those settings changed meanwhile.")
                        s.sound[call.device] = values["sound"]!!.jsonPrimitive.content.toBoolean() to at + 1
                    }
                    val (sound, rev) = s.sound[call.device] ?: (on to at)
                    buildJsonObject { put("device", buildJsonObject { put("revision", rev); put("effective", buildJsonObject { put("sound", sound) }) }) }
                }
                else -> {
                    if (values != null) {
                        if (revision != s.notifyRevision) throw Refusal(409, "conflict", "Those settings changed meanwhile.")
                        s.notify.putAll(values)
                        s.notifyRevision++
                    }
                    buildJsonObject { put("account", buildJsonObject { put("revision", s.notifyRevision); put("values", JsonObject(s.notify.toMap())) }) }
                }
            }
        }
    }
    tools["chief_notification_device"] = { call ->
        val s = shellOf(call.account)
        (call.args["status"] as? JsonObject)?.let { s.devices[call.device] = it }
        val report = s.devices[call.device]
        buildJsonObject {
            put("device", buildJsonObject {
                // Registered once this device reported a permission and its push token reached the server.
                put("registered", report?.get("authorization")?.jsonPrimitive?.content == "authorized" && server.pushTokens[call.account.id] != null)
                s.tests.values.lastOrNull()?.let { put("lastTest", buildJsonObject { put("status", it) }) }
            })
        }
    }
    // A test notification: the real server pushes one through FCM, which can't reach this phone here; it is kept as
    // "sent" until the app says it was opened.
    tools["chief_notification_test"] = { call ->
        val s = shellOf(call.account)
        val key = call.need("requestKey")
        if (call.args["opened"] != null) {
            if (key !in s.tests) throw Refusal(404, "not_found", "There is no such test.")
            s.tests[key] = "opened"
        } else s.tests[key] = "sent"
        buildJsonObject { put("status", s.tests[key]) }
    }

    // A code that signs this account in on another device; the device's page carries it.
    tools["chief_handoff_create"] = { call ->
        val to = call.need("to")
        val code = server.handoffCode(call.account)
        val url = when (to) {
            "phone" -> "${server.origin}/phone#code=$code&server=${server.origin}"
            else -> "${server.origin}/handoff/$to?code=$code" + (call.string("next")?.let { "&next=$it" } ?: "")
        }
        buildJsonObject {
            put("url", url); put("code", code); put("qrPngBase64", qrPngBase64(url))
            put("deepLink", "chief://auth/handoff?code=$code&server=${server.origin}")
            put("expiresAt", Instant.now().plusSeconds(600).toString())
        }
    }

    // Manage home: a line for each place, from what the areas keep.
    tools["chief_manage_overview"] = { call ->
        val a = call.account
        fun line(id: String, count: Int, one: String, gap: String) = buildJsonObject {
            put("id", id)
            if (count > 0) put("fact", "$count $one${if (count == 1) "" else "s"}.") else put("gap", gap)
        }
        buildJsonObject {
            put("schema", "chief-manage-home/v1")
            put("readAt", Instant.now().toString())
            put("waiting", buildJsonObject { put("count", waitingCards(a)) })
            put("newPerson", listOf("agents", "connections", "caps").all { a.list(it).isEmpty() })
            // Narrowed to the org the call is scoped to; a record naming no org is the person's own.
            // Her agents include her systems' agents that joined her Chief (each names no org).
            fun count(list: String) = (a.list(list) + if (list == "agents") systemAgents(a).map { it.second } else emptyList()).count { r ->
                call.org == null || ((r["org"] as? JsonPrimitive)?.content ?: "personal-" + a.id.take(8)) == call.org
            }
            put("places", JsonArray(listOf(
                line("agents", count("agents"), "agent", "No agents work for you yet."),
                line("connections", count("connections"), "connection", "Chief reaches nothing of yours yet."),
                line("sharing", count("caps"), "cap", "You have shared nothing yet."),
            )))
        }
    }

    // The owner's picture.
    server.routes["GET /api/v1/pictures/me"] = { r ->
        val s = shellOf(r.account!!)
        server.ok(buildJsonObject {
            if (s.picture != null) put("picture", "/api/v1/pictures/${r.account.id}?v=${s.picture.contentHashCode()}")
            put("state", buildJsonObject {
                put("set", s.picture != null); s.pictureOwner?.let { put("owner", it) }
                put("nudging", s.picture == null); put("googleAvailable", true)
            })
        })
    }
    server.routes["POST /api/v1/pictures/me"] = { r ->
        val s = shellOf(r.account!!)
        val jpeg = server.json.parseToJsonElement(r.body).jsonObject["jpeg"]?.jsonPrimitive?.content
            ?: throw Refusal(400, "invalid_input", "jpeg is needed.")
        s.picture = java.util.Base64.getDecoder().decode(jpeg); s.pictureOwner = "upload"
        server.ok(buildJsonObject { put("picture", "/api/v1/pictures/${r.account.id}?v=${s.picture.contentHashCode()}") })
    }
    server.routes["POST /api/v1/pictures/me/remove"] = { r ->
        shellOf(r.account!!).apply { picture = null; pictureOwner = null }
        server.ok(buildJsonObject { put("ok", true) })
    }
    server.routes["POST /api/v1/pictures/me/google"] = { r ->
        val ticket = server.token().also { googleTickets[it] = r.account!! }
        server.ok(buildJsonObject { put("url", "${server.origin}/pictures/google?ticket=$ticket") })
    }
    server.routes["GET /api/v1/pictures/"] = { r ->
        val owner = server.accountWithId(r.path.substringAfterLast('/'))
        val bytes = owner?.let { shellOf(it).picture } ?: throw Refusal(404, "not_found", "No picture.")
        r.exchange.responseHeaders.add("Content-Type", "image/jpeg")
        r.exchange.sendResponseHeaders(200, bytes.size.toLong())
        r.exchange.responseBody.write(bytes)
        StandInServer.Answer(-1, "")
    }

    // The authority mirror: the person's policy set (none kept here) and entity slice; a read naming the held
    // policy answers "unchanged".
    server.routes["GET /api/authz/mirror"] = { r ->
        val a = r.account!!
        val entities = JsonArray(listOf(buildJsonObject {
            put("uid", buildJsonObject { put("type", "Chief::Person"); put("id", a.id) })
            put("attrs", buildJsonObject { put("email", a.email) }); put("parents", JsonArray(emptyList()))
        }))
        val hash = sha256("[]")
        val cursor = "c" + entities.hashCode().toUInt()
        server.ok(buildJsonObject {
            put("version", 1); put("cursor", cursor); put("person", a.id)
            if (r.query["policy"] == hash) {
                put("unchanged", true); put("policy", buildJsonObject { put("hash", hash) })
            } else {
                put("policy", buildJsonObject { put("hash", hash); put("schemas", JsonArray(emptyList())); put("policies", JsonArray(emptyList())) })
                put("entities", entities)
            }
        })
    }

    // Delta sync: what was answered under each cookie is kept, so a pull naming its cookie gets only what changed since
    // (puts, and deletes of rows gone); a model the cookie didn't cover (or a pull without one) is reset and put whole.
    // Rows are drawn from what the areas keep, with the counts the badges read and the account's settings.
    val answered = ConcurrentHashMap<String, Pair<String, Map<String, Map<String, JsonObject>>>>()
    server.routes["GET /api/v2/sync"] = { r ->
        val a = r.account!!
        val models = r.query["models"].orEmpty().split(',').filter { it.isNotEmpty() }
        fun tool(name: String) = server.tools.getValue(name)(ToolCall(server, a, "", JsonObject(emptyMap()), null)) as JsonObject
        val now = models.associateWith { model ->
            val rows = when (model) {
                "memory_map" -> listOf("personal" to memoryMap(a))
                "space" -> spacesOf(server, a).map { it["spaceId"]!!.jsonPrimitive.content to it }
                "setting" -> listOf("self" to tool("chief_self_show"))
                else -> syncKinds[model]?.let { kind -> a.list(kind).mapNotNull { row -> row["id"]?.jsonPrimitive?.content?.let { it to row } } }.orEmpty()
            }
            val counts = when (model) {
                "card" -> listOf("__counts" to buildJsonObject { put("waitingOnYou", waitingCards(a)) })
                "waiting" -> listOf("waiting" to buildJsonObject { put("count", waitingCards(a)) })
                "space" -> listOf("__counts" to buildJsonObject { put("spaces", buildJsonObject {
                    put("waiting", tool("chief_space_counts")["spaces"]!!.jsonArray.count { (it.jsonObject["manageWaiting"]?.jsonPrimitive?.intOrNull ?: 0) > 0 })
                }) })
                else -> emptyList()
            }
            (rows + counts).toMap()
        }
        val before = r.query["cookie"]?.let { answered[it] }?.takeIf { it.first == a.id }?.second.orEmpty()
        fun change(model: String, id: String, data: JsonObject?) = buildJsonObject {
            put("model", model); put("id", id); put("op", if (data == null) "delete" else "put"); put("data", data ?: JsonNull)
        }
        val changes = models.flatMap { model ->
            val old = before[model].orEmpty()
            now.getValue(model).filter { (id, data) -> old[id] != data }.map { (id, data) -> change(model, id, data) } +
                (old.keys - now.getValue(model).keys).map { change(model, it, null) }
        }
        val cookie = "s" + server.token()
        answered[cookie] = a.id to before + now
        server.ok(buildJsonObject {
            put("schema_version", 2); put("cookie", cookie)
            put("reset", JsonArray(models.filter { it !in before }.map { JsonPrimitive(it) })); put("changes", JsonArray(changes))
        })
    }

    // For the driver's `as`: someone else signs up here (an account under their address), e.g. one of the person's
    // mail domain, whom a new account's first day then shows among those here.
    server.others["joins"] = { p -> "${server.account(p.who).email} has an account here now" }

    // Journey and failure reports, kept as they came.
    for (kind in listOf("journeys", "failures")) server.routes["POST /api/v1/reports/$kind"] = { r ->
        r.account!!.list("reports").add(buildJsonObject { put("kind", kind); put("body", server.json.parseToJsonElement(r.body)) })
        server.ok(buildJsonObject { put("ok", true) })
    }
}
