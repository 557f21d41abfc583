// Part of the stand-in Chief server (see StandInServer.kt): what it answers for connections, access, account, organisations, first session and manage.
// Connections are kept as records in `account.list("connections")` (what Manage home counts and sync sends); an org's
// own connectors in "orgServices"; addresses the person noted for people Chief learned from mail in "collaboratorAddresses".
package stubs

import java.net.URI
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** A JSON value from plain Kotlin values (maps, lists, strings, numbers, booleans); nulls in maps are left out. */
private fun kv(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to kv(it.value) })
    is Iterable<*> -> JsonArray(v.map { kv(it) })
    else -> error("not JSON: $v")
}
private fun ko(vararg pairs: Pair<String, Any?>) = kv(mapOf(*pairs)) as JsonObject
private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
private fun JsonObject.yes(key: String): Boolean? = (this[key] as? JsonPrimitive)?.content?.toBooleanStrictOrNull()
private fun ToolCall.yes(key: String): Boolean? = args.yes(key)
private fun newId(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "").take(16)

/** Replaces the record [old] in [list] with [old] changed by [change], and gives the new record. */
private fun MutableList<JsonObject>.change(old: JsonObject, change: MutableMap<String, JsonElement>.() -> Unit): JsonObject =
    synchronized(this) { JsonObject(old.toMutableMap().apply(change)).also { this[indexOf(old)] = it } }

// -- connections -----------------------------------------------------------------------------------------------

/** The services the stand-in's catalogue holds: the real server's is larger; these are enough for each way in. */
private val catalog = listOf(
    ko("id" to "github", "title" to "GitHub", "category" to "code", "popular" to true, "publisher" to "GitHub",
        "summary" to "Repositories, issues and pull requests", "mark" to ko("letter" to "G"),
        "ways" to listOf(
            ko("id" to "token", "kind" to "token", "title" to "A personal access token", "signIn" to "token", "recommended" to true,
                "form" to ko("labels" to ko("token" to "Personal access token"))),
            ko("id" to "oauth", "kind" to "oauth", "title" to "Sign in with GitHub", "signIn" to "oauth_client", "form" to ko("ownApp" to true)),
        )),
    ko("id" to "google", "title" to "Google", "category" to "mail", "popular" to true, "publisher" to "Google",
        "summary" to "Gmail, Calendar and Drive", "mark" to ko("letter" to "G"),
        "ways" to listOf(ko("id" to "google", "kind" to "account", "ref" to "google", "title" to "Sign in with Google",
            "signIn" to "oauth_client", "recommended" to true, "form" to ko("ownApp" to true)))),
)
private val assistantLines = ConcurrentHashMap<String, List<JsonObject>>()

/** The public MCP Registry, as far as the stand-in holds it (the real server searches the public one). */
private val registry = listOf(
    ko("title" to "Linear", "url" to "https://mcp.linear.app/sse", "description" to "Issues and projects", "registryName" to "app.linear/linear",
        "tools" to listOf("list_issues", "create_issue", "list_projects")),
    ko("title" to "Sentry", "url" to "https://mcp.sentry.dev/mcp", "description" to "Errors in your apps", "registryName" to "dev.sentry/sentry",
        "tools" to listOf("find_errors", "get_issue")),
)
/** The tools an MCP server at [url] lists: the registry's servers list theirs; one the stand-in doesn't know lists none. */
private fun toolsAt(url: String?) = registry.firstOrNull { it.str("url") == url }?.get("tools")?.jsonArray?.size ?: 0
private val categories = listOf(ko("id" to "code", "title" to "Code"), ko("id" to "mail", "title" to "Mail and calendar"))

/** Sign-ins begun at a service and not yet finished: the page's token → who, which service, and the key being fixed. */
private class Pending(val account: Account, val service: String, val way: String, val keyId: String?)
private val pending = ConcurrentHashMap<String, Pending>()

private fun keys(a: Account) = a.list("connections")
private fun keyOf(a: Account, idOrHandle: String) = keys(a).firstOrNull { it.str("id") == idOrHandle || it.str("handle").equals(idOrHandle, true) }
    ?: throw Refusal(404, "not_found", "There is no connection $idOrHandle.")

/** Files a new connection and gives its record. */
private fun addKey(a: Account, adapter: String, name: String, fields: Map<String, Any?> = emptyMap()): JsonObject {
    val base = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { adapter }.take(30)
    var handle = base
    var n = 2
    while (keys(a).any { it.str("handle") == handle }) handle = "$base-${n++}"
    return kv(mapOf("id" to newId("key_"), "handle" to handle, "name" to name, "adapter" to adapter, "enabled" to true,
        "createdAt" to Instant.now().toString(), "testable" to true) + fields).jsonObject.also { keys(a) += it }
}

/** The page at a service where the person signs in; [signedIn] stands in for coming back from it. */
private fun signInPage(server: StandInServer, a: Account, service: String, way: String, keyId: String?): String {
    val token = server.token()
    pending[token] = Pending(a, service, way, keyId)
    return "${server.origin}/keys/sign-in/$token"
}

/** What the service does once the person signs in on [url] (a page [signInPage] gave): Chief now holds the key. */
fun signedIn(url: String): JsonObject {
    val p = pending.remove(url.substringAfterLast('/')) ?: error("no sign-in is waiting at $url")
    val title = catalog.firstOrNull { it.str("id") == p.service }?.str("title") ?: p.service
    p.keyId?.let { id -> return keys(p.account).change(keyOf(p.account, id)) { put("lastTestOk", kv(true)); remove("problem") } }
    return addKey(p.account, p.service, title, mapOf("serviceId" to p.service, "service" to p.service, "serviceTitle" to title,
        "account" to p.account.email, "wayId" to p.way))
}

/** [by] writes [account]'s org a connector of its own to [title] (the real server's assistant writes its code): it
 *  joins the catalogue, connected with a key, until removed. */
fun orgConnector(account: Account, title: String, by: String): JsonObject =
    ko("id" to "org-" + title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-'), "title" to title, "category" to "code",
        "summary" to "Written for your org by $by", "org" to ko("writtenBy" to by), "removable" to true, "mark" to ko("letter" to title.take(1)),
        "ways" to listOf(ko("id" to "token", "kind" to "token", "title" to "A key from $title", "signIn" to "token", "recommended" to true,
            "form" to ko("labels" to ko("token" to "Key"))))).also { account.list("orgServices") += it }

/** What a person's computer reports once Chief's program there reads [source] (e.g. "obsidian") from [folders]. */
fun computerReads(account: Account, device: String, source: String, folders: List<String>): JsonObject =
    addKey(account, "local", "$source on $device", mapOf("machine" to device, "testable" to false,
        "local" to mapOf("source" to source, "device" to device, "health" to "reading", "at" to Instant.now().toString(), "mine" to true, "honours" to true,
            "folders" to folders.map { mapOf("path" to it) })))

private fun summary(k: JsonObject) = JsonObject(k.filterKeys { it !in setOf("notes", "makers", "createdAt", "local", "wayId", "lastTestOk", "remember", "problem", "url") })

private fun record(k: JsonObject) = ko(
    "id" to k["id"], "handle" to k["handle"], "adapter" to k["adapter"], "name" to k["name"], "service" to k["service"],
    "account" to k["account"], "enabled" to k["enabled"], "createdAt" to k["createdAt"], "lastTestOk" to k["lastTestOk"],
    "problem" to k["problem"], "local" to k["local"],
    "remembering" to ((k["remember"] as? JsonArray) ?: if (k.yes("remember") == false) emptyList<String>() else null),
)

private fun held(a: Account, serviceId: String) = keys(a).filter { it.str("serviceId") == serviceId }

private fun service(a: Account, s: JsonObject) = JsonObject(s + ko(
    "categoryTitle" to categories.firstOrNull { it["id"] == s["category"] }?.get("title"),
    "held" to held(a, s.str("id")!!).size,
    "accounts" to held(a, s.str("id")!!).mapNotNull { it.str("account") }))

private fun registerConnections(server: StandInServer) {
    val tools = server.tools
    tools["chief_keys"] = { call ->
        val all = keys(call.account)
        val computers = all.filter { it.str("adapter") == "local" }.groupBy { it.str("machine")!! }.map { (device, on) ->
            ko("device" to device, "name" to device, "status" to if (on.any { it.yes("enabled") != false }) "reading" else "paused",
                "line" to on.mapNotNull { it.str("name")?.substringBefore(" on ") }.joinToString(", "),
                "keyIds" to on.map { it["id"] })
        }
        ko("keys" to all.map(::summary), "computers" to computers)
    }
    tools["chief_key_show"] = { call ->
        val k = keyOf(call.account, call.need("keyId"))
        ko("key" to record(k), "notes" to (k["notes"] ?: JsonArray(emptyList())), "makers" to (k["makers"] as? JsonArray)?.map { ko("userId" to it) })
    }
    tools["chief_key_remove"] = { call ->
        val k = keyOf(call.account, call.need("keyId"))
        // Caps made to use the connection (Caps.kt keeps which) stop with it.
        val caps = call.account.list("caps").filter { it.str("keyId") == k.str("id") && it.str("state") == "live" }
        if (call.yes("confirm") == true) {
            keys(call.account).remove(k)
            caps.forEach { c -> call.account.list("caps").change(c) { put("state", kv("revoked")) } }
            ko("removed" to true, "revokedCaps" to caps.size)
        } else ko("wouldStop" to caps.map { ko("kind" to "cap", "id" to it["capId"], "title" to it["title"], "label" to it["label"]) })
    }
    tools["chief_key_update"] = { call ->
        val list = keys(call.account)
        var k = keyOf(call.account, call.need("keyId"))
        call.string("handle")?.let { h ->
            if (list.any { it.str("handle") == h && it !== k }) throw Refusal(409, "conflict", "Another connection is called $h.")
        }
        k = list.change(k) {
            for (field in listOf("handle", "enabled", "makers", "remember")) call.args[field]?.let { put(field, it) }
            (call.args["notes"] as? JsonArray)?.let { notes ->
                put("notes", kv(notes.map { n -> n.jsonObject.let { mapOf("body" to it["text"], "operation" to it["operation"],
                    "visibility" to if (it.yes("shared") == false) "owner_only" else "shared") } }))
            }
            (call.args["folders"] as? JsonArray)?.let { changes ->
                val local = get("local")!!.jsonObject
                val folders = (local["folders"] as JsonArray).map { f ->
                    val path = f.jsonObject.str("path")
                    val include = changes.firstOrNull { it.jsonObject.str("path") == path }?.jsonObject?.yes("include")
                    if (include == null) f else ko("path" to path, "excluded" to if (include) null else ko("at" to Instant.now().toString(),
                        "by" to ko("kind" to "person", "name" to call.account.name)))
                }
                put("local", JsonObject(local + ("folders" to JsonArray(folders))))
            }
        }
        ko("key" to ko("id" to k["id"], "handle" to k["handle"], "name" to k["name"], "enabled" to k["enabled"], "remember" to k["remember"]))
    }
    // The stand-in can't reach the service: a check finds it answering as it did when it was connected; listing an MCP
    // server's tools counts those it lists (see [toolsAt]).
    tools["chief_key_refresh"] = { call ->
        val list = keys(call.account)
        val tools = call.string("what") == "tools"
        val k = list.change(keyOf(call.account, call.need("keyId"))) {
            put("lastTestOk", kv(true)); put("health", ko("ok" to true, "checkedAt" to Instant.now().toString()))
            if (tools) put("tools", kv(toolsAt(get("url")?.let { (it as JsonPrimitive).content })))
        }
        val who = k.str("serviceTitle") ?: k.str("name")
        ko("result" to if (tools) ko("ok" to true, "message" to "$who lists ${k["tools"]} tools.", "tools" to k["tools"])
            else ko("ok" to true, "message" to "$who answered."))
    }
    // Asking a connection: the real server asks the service; the stand-in answers from what it holds of it: the facts
    // (its account, its notes, its tools, an MCP server's address; a webhook's address is sealed) that share a word with
    // the question, else that it holds nothing on it.
    tools["chief_ask"] = { call ->
        val k = keyOf(call.account, call.need("key"))
        val who = k.str("serviceTitle") ?: k.str("name")
        val held = "$who is connected${k.str("account")?.let { " as $it" } ?: ""}; Chief can reach it for you."
        val answer = call.string("question")?.takeIf { it.isNotBlank() }?.let { q ->
            fun words(text: String) = text.lowercase().split(Regex("[^a-z0-9@.]+")).map { it.trim('.') }.filter { it.length > 2 }.toSet()
            val words = words(q)
            val facts = listOfNotNull(k.str("account")?.let { "Its account is $it." }, (k["tools"] as? JsonPrimitive)?.let { "It lists $it tools." },
                k.str("url")?.takeIf { k.str("adapter") != "webhook" }?.let { "Its address is $it." }) +
                (k["notes"] as? JsonArray).orEmpty().mapNotNull { (it as JsonObject).str("body")?.let { b -> "A note says: $b" } }
            facts.filter { f -> words(f).any { it in words } }.joinToString(" ")
                .ifEmpty { "$who holds nothing Chief can read here on “$q”." }
        } ?: held
        ko("answer" to answer, "answeredBy" to who, "key" to k["handle"])
    }
    tools["chief_service_list"] = { call ->
        val q = call.string("q")?.lowercase()
        val shown = (catalog + call.account.list("orgServices")).filter { s -> (q == null || s.str("title")!!.lowercase().contains(q)) && call.string("category").let { it == null || it == s.str("category") } }
        ko("services" to shown.map { service(call.account, it) }, "categories" to categories, "total" to shown.size, "assistant" to true)
    }
    // An org's own connector comes away; the connections made with it stay until removed.
    tools["chief_service_remove"] = { call ->
        val s = call.account.list("orgServices").firstOrNull { it.str("id") == call.need("serviceId") }
            ?: throw Refusal(404, "not_found", "There is no such connector.")
        call.account.list("orgServices").remove(s)
        ko("removed" to true, "title" to s["title"])
    }
    tools["chief_service_show"] = { call ->
        val s = (catalog + call.account.list("orgServices")).firstOrNull { it.str("id") == call.need("serviceId") } ?: throw Refusal(404, "not_found", "There is no such service.")
        ko("service" to service(call.account, s), "ways" to s["ways"], "held" to held(call.account, s.str("id")!!).map {
            ko("keyId" to it["id"], "handle" to it["handle"], "name" to it["name"], "account" to it["account"], "wayId" to it["wayId"], "enabled" to it["enabled"])
        })
    }
    tools["chief_key_add"] = { call ->
        val service = call.need("service")
        if (catalog.none { it.str("id") == service }) throw Refusal(400, "invalid_input", "Chief can't connect $service.")
        ko("openUrl" to signInPage(server, call.account, service, service, call.string("keyId")))
    }
    // An MCP server by its address: the stand-in can't reach it to list its tools, so none are counted.
    tools["chief_connect"] = { call ->
        val url = call.need("url")
        val title = call.string("title") ?: runCatching { URI(url).host }.getOrNull() ?: url
        val k = addKey(call.account, "mcp", title, mapOf("url" to url, "serviceTitle" to title, "tools" to toolsAt(url)))
        ko("status" to "connected", "key" to ko("handle" to k["handle"], "title" to title, "tools" to toolsAt(url)))
    }
    tools["chief_find_mcp"] = { call ->
        val q = call.need("query").lowercase()
        ko("official" to emptyList<Any>(), "registry" to registry.filter { it.str("title")!!.lowercase().contains(q) }, "registryStatus" to "ok")
    }
    // The assistant: the real server's model finds how a service connects and walks the person through it. The
    // stand-in's finds a service of its catalogue named in the words (or the key to fix) and sends the person to its
    // sign-in page, else asks which one.
    tools["chief_key_assistant"] = { call ->
        val fixing = call.string("keyId")?.let { keyOf(call.account, it) }
        val words = call.string("message").orEmpty()
        val s = catalog.firstOrNull { it.str("id") == fixing?.str("serviceId") || words.contains(it.str("title")!!, ignoreCase = true) }
        val id = call.string("assistantId") ?: newId("as_")
        // A conversation's lines are all it and the person said so far.
        val lines = assistantLines.merge(id, listOfNotNull(words.ifBlank { null }?.let { ko("who" to "person", "text" to it) }, ko("who" to "assistant", "text" to
            if (s == null) "Chief connects ${catalog.joinToString(" or ") { it.str("title")!! }} here." else "${s.str("title")} signs in on its own page."))) { a, b -> a + b }
        if (s == null) ko("assistant" to ko("id" to id, "lines" to lines, "pending" to ko("kind" to "question", "question" to "Which of them should it connect?")))
        else ko("assistant" to ko("id" to id, "lines" to lines, "pending" to ko("kind" to "sign_in", "host" to s.str("title"))),
            "openUrl" to signInPage(server, call.account, s.str("id")!!, s.str("id")!!, fixing?.str("id")))
    }

    fun body(r: StandInServer.Request) = server.json.parseToJsonElement(r.body).jsonObject
    server.routes["POST /api/v1/keys/services/"] = { r ->
        val a = r.account!!
        val id = r.path.substringAfterLast('/')
        val s = (catalog + a.list("orgServices")).firstOrNull { it.str("id") == id } ?: throw Refusal(404, "not_found", "There is no such service.")
        val fields = body(r)
        val way = fields.str("way")!!
        server.ok(if (way == "token") {
            val token = fields.str("token").orEmpty()
            if (token.length < 8) throw Refusal(400, "invalid_input", "That token is too short to be one.")
            val k = addKey(a, id, s.str("title")!!, mapOf("serviceId" to id, "service" to id, "serviceTitle" to s["title"], "account" to a.email, "wayId" to way))
            ko("status" to "connected", "key" to ko("id" to k["id"], "handle" to k["handle"]), "account" to a.email)
        } else ko("status" to "sign_in", "url" to signInPage(server, a, id, way, null)))
    }
    server.routes["POST /api/v1/keys/mcp"] = { r ->
        val fields = body(r)
        val url = fields.str("url")!!
        val title = fields.str("title") ?: runCatching { URI(url).host }.getOrNull() ?: url
        val k = addKey(r.account!!, "mcp", title, mapOf("url" to url, "serviceTitle" to title))
        server.ok(ko("status" to "connected", "key" to ko("name" to title, "handle" to k["handle"])))
    }
    server.routes["POST /api/v1/keys/webhook"] = { r ->
        val fields = body(r)
        val k = addKey(r.account!!, "webhook", fields.str("name")!!, mapOf("url" to fields["url"], "testable" to false,
            "notes" to listOf(mapOf("body" to fields.str("notes")?.ifBlank { null }, "visibility" to "shared")).filter { it["body"] != null }))
        server.ok(ko("key" to ko("handle" to k["handle"])))
    }
}

// -- access: who can ask my Chief ------------------------------------------------------------------------------

/** What each account set: its Chief's reach per person (member | space_only), and spaces its Chief is off in. */
private val trust = ConcurrentHashMap<Pair<String, String>, String>()
internal val offIn = ConcurrentHashMap.newKeySet<Pair<String, String>>()
/** The accounts colleagues of the same domain may find. */
private val findable = ConcurrentHashMap.newKeySet<String>()

private fun levelName(level: String) = level.replaceFirstChar { it.uppercase() }

/** One person's side in a shared space: their Chief's line, at "off" where they switched it off there. */
private fun chiefLine(server: StandInServer, owner: Account, space: JsonObject, agent: String): JsonObject {
    // A Chief that is on works at the level its owner gave it in the space (Spaces.kt keeps it).
    val level = if (owner.id to space.str("spaceId")!! in offIn) "off" else (server.tools["chief_space_agents"]!!(ToolCall(server, owner, "",
        ko("spaceId" to space["spaceId"]), null)) as JsonObject)["agents"]!!.jsonArray.single { it.jsonObject.str("agent") == "chief" }.jsonObject["offers"]!!.jsonArray
        .map { it.jsonObject }.single { it.yes("current") == true }.str("level")!!
    return ko("spaceId" to space["spaceId"], "space" to space["name"], "agent" to agent, "kind" to "assistant",
        "level" to level, "levelName" to levelName(level))
}

/** What each account let a person's requests use (me, them, reach), and the reaches a Google account gives. */
private val capsOn = ConcurrentHashMap.newKeySet<Triple<String, String, String>>()
private val reaches = listOf("free_busy" to "Free/busy", "calendar" to "Calendar", "mail" to "Mail", "files" to "Files")

/** How [me] treats [p]'s requests: what they may use of her Google account; none is offered without one. */
private fun treatment(me: Account, p: Account): JsonObject? {
    val google = held(me, "google").firstOrNull()?.str("account") ?: return null
    return ko("question" to "How much may ${p.name.substringBefore(' ')}'s requests use?", "chosen" to "shared",
        "choices" to listOf("shared" to "What you share", "works" to "Works with you", "family" to "Family", "full" to "Everything").map { (id, name) -> ko("id" to id, "name" to name) },
        "caps" to reaches.map { (reach, label) ->
            val on = Triple(me.id, p.id, reach) in capsOn
            ko("reach" to reach, "label" to label, "on" to on, "state" to if (on) "on" else "off", "account" to google)
        })
}

/** Access [account] allowed [requester] on Chief's page (the web side records it): their Chief may ask hers. */
fun allowed(account: Account, requester: Account): JsonObject =
    ko("id" to UUID.randomUUID().toString(), "requester" to requester.name, "requesterEmail" to requester.email,
        "action" to "chief.invoke", "state" to "allowed").also { account.list("grants") += it }

/** What Chief keeps when [account] tells it how to be asked (the real server's Chief writes [plain] from [words]). */
fun ruleSaid(account: Account, words: String, plain: String): JsonObject =
    ko("id" to spaceLikeId(), "words" to words, "plain" to plain, "saidAt" to Instant.now().toString(), "madeBy" to "You", "uses" to 0)
        .also { account.list("rules") += it }

private fun registerAccess(server: StandInServer) {
    val tools = server.tools
    // People are the others in the spaces one is in; each side's Chief is at "here" in a shared space unless switched off.
    // What waits is access others asked of the person (chief_access_ask_same) and she hasn't answered; her caps (made and
    // built-in) are on her Chief.
    tools["chief_access_view"] = { call ->
        val me = call.account
        val mine = spacesOf(server, me)
        val people = spacePeopleOf(server, me).map { p ->
            val shared = spacesOf(server, p).filter { s -> mine.any { it["spaceId"] == s["spaceId"] } }
            ko("id" to p.id, "name" to p.name, "email" to p.email, "level" to (trust[me.id to p.id] ?: "member"), "treatment" to treatment(me, p),
                "youGive" to shared.map { chiefLine(server, me, it, "Your Chief") },
                "givesYou" to shared.map { chiefLine(server, p, it, "${p.name}'s Chief") })
        }
        val waiting = me.list("asks").filter { it.str("kind") == "access" && it["answer"] == null }.map { ask ->
            ko("id" to ask.str("id")!!.removePrefix("card:"), "requester" to ask["fromName"], "requesterEmail" to server.accountWithId(ask.str("from"))?.email,
                "action" to "chief.invoke", "state" to "pending", "cardId" to ask.str("id")!!.removePrefix("card:")) }
        val caps = me.list("caps").filter { it.str("state") == "live" }.map { ko("id" to it["capId"], "label" to it["title"], "note" to it["summary"], "expiresAt" to it["expiresAt"]) } +
            me.list("builtinCaps").map { ko("id" to it["id"], "label" to it["label"]) }
        ko("people" to people, "waiting" to waiting, "advanced" to ko("caps" to caps, "grants" to me.list("grants")),
            "spaces" to mine.map { ko("id" to it["spaceId"], "name" to it["name"], "canAsk" to (me.id to it.str("spaceId")!! !in offIn), "switchable" to true) })
    }
    // An access ask is one of her cards (the Waiting door names it card:<id>), in her Chief chat: her cards list its waiting
    // ones, and its review opens it.
    fun card(account: Account, ask: JsonObject) = ko("id" to ask.str("id")!!.removePrefix("card:"), "kind" to "ask", "title" to ask["title"],
        "from" to ask["fromName"], "options" to ask["options"], "createdAt" to ask["at"], "conversationId" to chiefConversation(account)["id"],
        "state" to if (ask["answer"] == null) "waiting" else "answered")
    val cardShow = tools.getValue("chief_card_show")
    tools["chief_card_show"] = { call ->
        val ask = call.account.list("asks").firstOrNull { it.str("kind") == "access" && it.str("id") == "card:${call.need("cardId")}" }
        if (ask == null) cardShow(call) else ko("card" to card(call.account, ask))
    }
    val cardList = tools.getValue("chief_card_list")
    tools["chief_card_list"] = { call ->
        val listed = cardList(call) as JsonObject
        val asks = call.account.list("asks").filter { it.str("kind") == "access" && it["answer"] == null }.map { card(call.account, it) }.filter { c ->
            (call.string("conversationId") ?: c.str("conversationId")).equals(c.str("conversationId"), true) && call.string("kind").let { it == null || it == "ask" }
        }
        ko("cards" to (listed["cards"] as JsonArray) + asks, "counts" to ko("waiting" to (((listed["counts"] as JsonObject)["waiting"] as JsonPrimitive).content.toInt() + asks.size)))
    }
    tools["chief_delegation_decide"] = { call ->
        val grants = call.account.list("grants")
        val grant = grants.firstOrNull { it.str("id") == call.need("id") } ?: throw Refusal(404, "not_found", "There is no such access.")
        if (call.need("choice") != "revoke" || grant.str("state") != "allowed") throw Refusal(409, "conflict", "Only access in force is revoked.")
        grants.change(grant) { put("state", kv("revoked")) }
        ko("id" to grant["id"], "state" to "revoked")
    }
    // A built-in cap is a link the real server makes for a folder or commands on one machine; the stand-in keeps what was asked.
    tools["chief_builtin_cap"] = { call ->
        val machine = (call.args["machines"] as? JsonArray)?.singleOrNull()?.let { (it as JsonPrimitive).content }
        val computer = call.account.list("computers").firstOrNull { it.str("deviceId") == machine } ?: throw Refusal(404, "not_found", "There is no such machine.")
        val id = spaceLikeId()
        val label = (if (call.args["kind"] == JsonPrimitive("shell")) "Commands" else "Folder access") + " on ${computer.str("name")}"
        // It is one of her caps on her Chief: chief_access_view lists it by its label.
        call.account.list("builtinCaps") += ko("id" to id, "kind" to call.need("kind"), "machine" to machine, "folders" to call.args["folders"], "people" to call.args["people"],
            "label" to label)
        ko("label" to label, "url" to "${server.origin}/b/$id")
    }
    tools["chief_rule_list"] = { call -> ko("rules" to call.account.list("rules")) }
    // A rule made elsewhere (a cap's "tell me each use") is kept with its effect; the rules page pauses, resumes, deletes.
    tools["chief_rule_set"] = { call ->
        val rules = call.account.list("rules")
        val made = if (call.string("action") != "create") null else rules.change(ruleSaid(call.account, call.need("words"), call.need("summary"))) {
            put("effect", kv(call.need("effect"))); call.args["capId"]?.let { put("capId", it) }
        }
        val rule = made ?: rules.firstOrNull { it.str("id") == call.need("rule") } ?: throw Refusal(404, "not_found", "There is no such rule.")
        when (call.need("action")) {
            "create" -> {}
            "delete" -> rules.remove(rule)
            "pause", "resume" -> rules.change(rule) { put("paused", kv(call.args["action"] == JsonPrimitive("pause"))) }
            else -> throw Refusal(400, "invalid_input", "A rule is made, paused, resumed or deleted.")
        }
        ko("rule" to rule["id"], "action" to call.args["action"])
    }
    tools["chief_trust_set"] = { call ->
        trust[call.account.id to call.need("personId")] = call.need("level")
        ko("personId" to call.args["personId"], "level" to call.args["level"])
    }
    tools["chief_person_cap_set"] = { call ->
        val key = Triple(call.account.id, call.need("personId"), call.need("cap"))
        if (reaches.none { it.first == key.third }) throw Refusal(400, "invalid_input", "There is no such cap.")
        if (call.yes("on") == true) capsOn += key else capsOn -= key
        ko("personId" to key.second, "cap" to key.third, "on" to (call.yes("on") == true))
    }
    tools["chief_access_space_set"] = { call ->
        val key = call.account.id to call.need("spaceId")
        if (call.yes("on") == false) offIn += key else offIn -= key
        ko("spaceId" to call.args["spaceId"], "on" to call.args["on"])
    }
    // The real server sends the person Chief's ask; the stand-in keeps it in their list of asks.
    tools["chief_access_ask_same"] = { call ->
        val them = server.accountWithId(call.need("personId")) ?: throw Refusal(404, "not_found", "There is no such person.")
        // A whole ask, as the Waiting door reads the list: who asks, what, and the answers to give.
        them.list("asks") += ko("id" to "card:${UUID.randomUUID()}", "kind" to "access", "from" to call.account.id, "fromName" to call.account.name,
            "spaceId" to call.args["spaceId"], "at" to Instant.now().toString(),
            "title" to "${call.account.name}'s Chief asks to ask your Chief", "who" to ko("name" to call.account.name, "kind" to "person"),
            "options" to listOf("Allow", "Don't allow"))
        changed(server, them, "waiting", "waiting.changed")
        ko("sent" to true, "said" to "Asked ${them.name.substringBefore(' ')} to let your Chief ask theirs.")
    }
}

// -- account: the person, their devices, what Chief learns ------------------------------------------------------

/** A device [name] (a computer, another phone) signs in to [account], as the device sign-in would record it. */
fun signsIn(account: Account, name: String, kind: String = "computer"): JsonObject =
    ko("id" to UUID.randomUUID().toString(), "name" to name, "kind" to kind, "lastSeen" to Instant.now().toString()).also { account.list("devices") += it }

private fun registerAccount(server: StandInServer) {
    val tools = server.tools
    // A rename is kept with the account's settings (Shell.kt's settingsOf), the name the account was made with until then.
    fun nameOf(a: Account) = settingsOf(a)["name"]?.let { (it as JsonPrimitive).content } ?: a.name
    tools["chief_self_show"] = { call ->
        ko("self" to ko("name" to nameOf(call.account)), "aliases" to listOf(call.account.email), "timeZone" to settingsOf(call.account)["timeZone"],
            "person" to ko("manageTips" to (settingsOf(call.account)["manageTips"] ?: JsonPrimitive(true))))
    }
    tools["chief_self_update"] = { call ->
        if (call.need("action") != "rename") throw Refusal(400, "invalid_input", "Chief can only rename you here.")
        settingsOf(call.account)["name"] = JsonPrimitive(call.need("value"))
        ko("self" to ko("name" to nameOf(call.account)))
    }
    // The devices that signed in (StandInServer's grant records each), the one asking marked.
    tools["chief_device_list"] = { call ->
        ko("devices" to call.account.list("devices").map { JsonObject(it + ko("this" to (it.str("id") == call.device))) })
    }
    // A computer signed out is no longer one of hers (Agents.kt keeps its record under "computers").
    tools["chief_device_revoke"] = { call ->
        val id = call.need("deviceId")
        call.account.list("computers").removeIf { it.str("deviceId") == id }
        ko("revoked" to call.account.list("devices").removeIf { it.str("id") == id })
    }
    // Whether Chief learns who matters from mail. While it does, the people it learned are those the person shares
    // spaces with (the real server reads them from mail), each with the addresses Chief knows for them; its row counts them.
    fun addresses(a: Account, p: Account) = listOf(p.email) + a.list("collaboratorAddresses").filter { it.str("person") == p.id }.mapNotNull { it.str("address") }
    tools["chief_mail_learning"] = { call ->
        val settings = settingsOf(call.account)
        call.args["mail"]?.let { settings["mailLearning"] = it }
        val on = settings["mailLearning"]?.let { (it as JsonPrimitive).content.toBoolean() } ?: false
        val people = if (!on) emptyList() else spacePeopleOf(server, call.account).map { p ->
            ko("key" to p.id, "name" to p.name, "line" to "Writes to you from ${p.email}", "add" to "Another address of ${p.name}",
                "addresses" to addresses(call.account, p))
        }
        ko("mail" to on, "people" to people,
            "said" to call.args["mail"]?.let { if (on) "Chief learns from your mail now." else "Chief no longer learns from your mail." },
            "words" to ko("intro" to "Chief can learn who you work with from the mail it reads for you.",
                "title" to "Learn from my mail", "sub" to "Who writes to whom, never what they wrote.",
                "people" to if (people.isEmpty()) "Nobody yet" else "${people.size} ${if (people.size == 1) "person" else "people"}",
                "accounts" to "Mail accounts you connected", "never" to "Chief never learns from mail you mark private."))
    }
    tools["chief_collaborator_address"] = { call ->
        val p = server.accountWithId(call.need("person")) ?: throw Refusal(404, "not_found", "There is no such person.")
        val address = call.need("address")
        if (!address.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))) throw Refusal(400, "invalid_input", "That isn't an email address.")
        val kept = call.account.list("collaboratorAddresses")
        if (call.yes("remove") == true) kept.removeIf { it.str("person") == p.id && it.str("address") == address }
        else if (address !in addresses(call.account, p)) kept += ko("person" to p.id, "address" to address)
        ko("said" to if (call.yes("remove") == true) "Chief forgot $address for ${p.name}." else "Chief knows $address is ${p.name}'s now.")
    }
    // The export is made at once: a link to everything the stand-in keeps for the account.
    val exports = ConcurrentHashMap<String, Account>()
    // Being findable by colleagues: the people on this server whose address has the same domain (Chat.kt lists them).
    fun standing(a: Account, words: String? = null): JsonObject {
        val domain = a.email.substringAfter('@')
        return ko("domain" to domain, "proved" to true, "findable" to (a.id in findable), "title" to "Colleagues at $domain can find you",
            "sub" to "They see your name and may write to you first.", "words" to words)
    }
    server.routes["GET /api/v1/same-domain/me"] = { r -> server.ok(standing(r.account!!)) }
    server.routes["POST /api/v1/same-domain/me"] = { r ->
        val a = r.account!!
        val on = server.json.parseToJsonElement(r.body).jsonObject["findable"] == JsonPrimitive(true)
        if (on) findable += a.id else findable -= a.id
        server.ok(standing(a, if (on) "Colleagues at ${a.email.substringAfter('@')} can find you now." else "Colleagues can't find you now."))
    }
    // A message is the account's own when it is in one of its conversations under its id.
    tools["chief_verify"] = { call ->
        val id = call.need("messageId")
        val message = call.account.list("conversations").asSequence().mapNotNull { it.str("id") }
            .flatMap { messagesOf(server, it) }.firstOrNull { it.str("id") == id } ?: throw Refusal(404, "not_found", "There is no such message.")
        // A message a session relayed names that session (Thread.kt's sessionWrites keeps it as machine:profile:session).
        val session = ((message["communication"] as? JsonObject)?.get("replyTarget") as? JsonObject)?.str("label")?.split(':')
        ko("verdict" to if (message.str("author_id") == call.account.id) "verified" else "not_owner",
            "target" to session?.let { ko("factKey" to it.joinToString(":"), "machineLabel" to it.first(), "profileRoot" to it.getOrNull(1)) })
    }
    tools["chief_account_export"] = { call ->
        val token = server.token().also { exports[it] = call.account }
        ko("downloadUrl" to "${server.origin}/exports/$token", "expiresAt" to Instant.now().plusSeconds(7 * 86_400).toString())
    }
    server.routes["GET /exports/"] = { r ->
        val a = exports[r.path.substringAfterLast('/')] ?: throw Refusal(404, "not_found", "This export has expired.")
        server.ok(ko("email" to a.email, "connections" to keys(a).map(::summary), "devices" to a.list("devices")))
    }
    tools["chief_account_delete"] = { call ->
        if (!call.need("confirmEmail").equals(call.account.email, true)) throw Refusal(400, "invalid_input", "That isn't the email of this account.")
        server.accounts.remove(call.account.email)
        ko("deleted" to true)
    }
}

// -- organisations ------------------------------------------------------------------------------------------------

/** An org: its people and their roles (admin | member). Each member's `account.list("orgs")` holds its record
 *  `{id, name, kind, role, mark}`, which Shell.kt's chief_status lists. */
private class Org(val id: String, var name: String, var mark: JsonElement?) {
    val people = LinkedHashMap<Account, String>()
    var training = false
}
private val orgs = ConcurrentHashMap<String, Org>()

/** Writes [org]'s record into each member's list again (or takes it out of [gone]'s). */
private fun Org.file(vararg gone: Account) {
    for (a in gone.toList() + people.keys) a.list("orgs").removeIf { it.str("id") == id }
    for ((a, role) in people) a.list("orgs") += ko("id" to id, "name" to name, "kind" to "work", "role" to role, "mark" to mark)
}

private fun registerOrgs(server: StandInServer) {
    val tools = server.tools
    fun ToolCall.org(admin: Boolean = false): Org {
        val org = orgs[need("orgId")]?.takeIf { account in it.people } ?: throw Refusal(404, "not_found", "There is no such organization.")
        if (admin && org.people[account] != "admin") throw Refusal(403, "forbidden", "Only an admin of ${org.name} can do that.")
        return org
    }
    fun training(org: Org) = ko("enabled" to org.training, "words" to ko("title" to "Learn from decisions",
        "text" to "Chief learns how ${org.name} decides from the decisions its people make.", "toggle" to "Learn from decisions", "unknown" to "Not set"))
    // No org named: the personal one, as chief_status names it, with the person's public caps; an org's page has the
    // caps its people published under it (Caps.kt's publicCaps).
    tools["chief_org_show"] = { call ->
        val id = call.string("orgId")
        if (id == null || id.startsWith("personal-")) ko("org" to ko("id" to "personal-${call.account.id.take(8)}", "name" to "Personal", "personal" to true, "admin" to true),
            "people" to listOf(ko("userId" to call.account.id, "name" to call.account.name, "email" to call.account.email, "role" to "admin", "you" to true)),
            "publicCaps" to publicCaps(listOf(call.account), null))
        else call.org().let { org ->
            ko("org" to ko("id" to org.id, "name" to org.name, "admin" to (org.people[call.account] == "admin")), "decisionTraining" to training(org),
                "people" to org.people.map { (a, role) -> ko("userId" to a.id, "name" to a.name, "email" to a.email, "role" to role, "you" to (a == call.account)) },
                "publicCaps" to publicCaps(org.people.keys.toList(), org.id))
        }
    }
    tools["chief_org_create"] = { call ->
        val org = Org(newId("org_"), call.need("name"), call.args["mark"]).also { orgs[it.id] = it }
        org.people[call.account] = "admin"
        org.file()
        ko("org" to ko("id" to org.id, "name" to org.name))
    }
    tools["chief_org_update"] = { call ->
        val org = call.org(admin = true)
        org.name = call.need("name"); org.mark = call.args["mark"]
        org.file()
        ko("org" to ko("id" to org.id, "name" to org.name))
    }
    // Someone added by email is in at once (the real server mails them); an account is made for a new address.
    tools["chief_org_member_set"] = { call ->
        val org = call.org(admin = true)
        val who = call.string("email")?.let { server.account(it) } ?: server.accountWithId(call.string("userId"))
            ?: throw Refusal(404, "not_found", "There is no such person.")
        if (call.yes("remove") == true) {
            if (org.people.count { it.value == "admin" } == 1 && org.people[who] == "admin") throw Refusal(409, "conflict", "${org.name} needs another admin first.")
            org.people.remove(who)
        } else org.people[who] = call.string("role") ?: org.people[who] ?: "member"
        org.file(who)
        ko("userId" to who.id, "role" to org.people[who])
    }
    tools["chief_org_training_set"] = { call ->
        val org = call.org(admin = true)
        org.training = call.yes("enabled") == true
        ko("decisionTraining" to training(org))
    }
    tools["chief_org_delete"] = { call ->
        val org = call.org(admin = true)
        if (call.yes("dryRun") == true) ko("blocked" to false, "words" to "${org.name} goes for its ${org.people.size} people. What it holds goes with it.")
        else {
            orgs.remove(org.id)
            val was = org.people.keys.toTypedArray()
            org.people.clear()
            org.file(*was)
            ko("deleted" to true)
        }
    }
    tools["chief_org_leave"] = { call ->
        val org = call.org()
        if (org.people[call.account] == "admin" && org.people.count { it.value == "admin" } == 1) throw Refusal(409, "conflict", "${org.name} needs another admin before you leave.")
        org.people.remove(call.account)
        org.file(call.account)
        ko("left" to true)
    }
}

internal fun registerKeys(server: StandInServer) {
    registerConnections(server)
    registerAccess(server)
    registerAccount(server)
    registerOrgs(server)
    // What others do, for the driver's `as` action.
    // Chief keeps a rule the person told it in chat: `as "Chief" keeps-rule "<their words>" "<Chief's plain reading>"`.
    server.others["keeps-rule"] = { p ->
        val (words, plain) = p.words.takeIf { it.size == 2 } ?: error("keeps-rule needs the person's words, then Chief's reading")
        "Chief keeps the rule ${ruleSaid(p.me, words, plain).str("id")}: $plain"
    }
    // Someone (by e-mail) asks the person to let their Chief ask hers, as their app's "ask the same" does: `as "bo@example.com" asks-to-ask`.
    server.others["asks-to-ask"] = { p ->
        server.tools["chief_access_ask_same"]!!(ToolCall(server, server.account(p.who), "", ko("personId" to p.me.id), null))
        "${p.who} asks ${p.me.email} to let their Chief ask ${p.me.name}'s Chief."
    }
    // The person allowed someone on Chief's page (the web side): `as "bo@example.com" is-allowed`.
    server.others["is-allowed"] = { p -> allowed(p.me, server.account(p.who)); "${p.me.email} allowed ${p.who} to ask their Chief." }
    // A computer (by its name) reports Chief's program there reads a source from folders: `as "studio" reads obsidian /Users/ada/Notes`.
    server.others["reads"] = { p ->
        val source = p.words.firstOrNull() ?: error("reads needs the source, then its folders")
        "${p.who} reads ${computerReads(p.me, p.who, source, p.words.drop(1)).str("name")}."
    }
    // A service (as "Google", "GitHub") finishes the sign-in the person began on its page.
    server.others["finishes-sign-in"] = { p ->
        val token = pending.entries.firstOrNull { (_, w) -> w.account == p.me && (catalog.firstOrNull { it.str("id") == w.service }?.str("title") ?: w.service).equals(p.who, true) }?.key
            ?: error("no sign-in of ${p.me.email} waits at ${p.who}")
        "${p.who} signed ${p.me.email} in: ${signedIn(token).str("handle")} is connected."
    }
    // Someone (by e-mail) makes a space and invites the person to it: `as "bo@example.com" invites "Garden"`. The server
    // mails the invitation with its join link, as chief_space_invite does.
    server.others["invites"] = { p ->
        val name = p.words.firstOrNull() ?: error("invites needs the space's name")
        val token = joinToken(server, p.me, madeSpace(server, server.account(p.who), name))
        server.mail += "to ${p.me.email}: ${server.account(p.who).name} invites you to $name: ${server.origin}/join/$token"
        // The invitation is listed with the person's conversations: their list is read again.
        changed(server, p.me, "directory", "space.invited")
        "${p.who} made $name and invited ${p.me.email} to it."
    }
    server.others["writes-connector"] = { p ->
        val title = p.words.joinToString(" ").ifBlank { error("writes-connector needs the connector's name") }
        "${p.who} wrote the connector ${orgConnector(p.me, title, p.who).str("id")} for ${p.me.email}'s org."
    }
}
