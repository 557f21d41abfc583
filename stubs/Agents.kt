// Part of the stand-in Chief server (see StandInServer.kt): what it answers for agents, computers and runs.
// The real server runs agents on the person's computers; this one only keeps them as records, by kind, in
// `account.list(...)`: "agents" (AgentSummary's shape, with the job, schedule and revision it edits), "computers"
// (ComputerView's shape), "runs", "agentDrafts", "agentSystems", "events" (what chief_stream_list shows).
// Where the real server or a computer would act later, it does the least that lets the job finish, said where.
package stubs

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A JSON value from plain Kotlin values; nulls in maps are left out. */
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
private fun JsonElement?.str(key: String): String? = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
private fun JsonElement?.yes(key: String): Boolean? = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.content?.toBooleanStrictOrNull()
private fun JsonElement?.num(key: String): Long? = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.content?.toLongOrNull()
private fun now() = Instant.now().toString()
private fun uuid() = UUID.randomUUID().toString()

/** Replaces [old] in [list] with [old] changed by [change], and gives the new record. */
private fun MutableList<JsonObject>.change(old: JsonObject, change: MutableMap<String, JsonElement>.() -> Unit): JsonObject =
    synchronized(this) { JsonObject(old.toMutableMap().apply(change)).also { this[indexOf(old)] = it } }
private operator fun MutableMap<String, JsonElement>.set(key: String, value: Any?) { put(key, kv(value)) }

/** What the stand-in keeps of an account beyond its records. */
private class Fleet { @Volatile var pausedAll = false; @Volatile var pausedUntil: String? = null; @Volatile var cloud = "default" }
private val fleets = java.util.Collections.synchronizedMap(java.util.WeakHashMap<Account, Fleet>())
private fun fleet(a: Account) = synchronized(fleets) { fleets.getOrPut(a) { Fleet() } }

private fun agents(a: Account) = a.list("agents")
private val HARNESSES = mapOf("claude" to "Claude Code", "codex" to "Codex")
private fun live(a: Account) = agents(a).filter { it.str("revokedAt") == null }

/** The agent [ref] names (its id, slug or @slug), else a refusal. */
private fun agentOf(a: Account, ref: String): JsonObject = ref.removePrefix("@").lowercase().let { key ->
    live(a).firstOrNull { it.str("id") == key || it.str("slug") == key }
} ?: throw Refusal(404, "not_found", "There is no agent $ref.")

/** Adds a standing agent to [account] as applying a draft does, and gives its record. */
fun addAgent(account: Account, name: String, job: String, cadence: String? = null, managed: Boolean = false): JsonObject {
    val slug = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "agent" }
        .let { base -> generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { s -> agents(account).none { a -> a.str("slug") == s } } }
    return ko("id" to uuid(), "kind" to "standing", "name" to name, "slug" to slug, "status" to "active", "purpose" to job,
        "schedule" to cadence, "revision" to 1, "createdAt" to now(),
        // Chief keeps the setup of an agent it made from a draft (ManagedState): no access to the computer, asking first.
        "managed" to if (!managed) null else ko("state" to "active", "readiness" to ko("ready" to true), "setup" to ko("revision" to 1),
            "access" to ko("kind" to "restricted", "full" to JsonNull), "capCeiling" to "ask")).also { agents(account) += it }
}

/** What [agent] noted in its own memory while it ran on the person's computer (kept with Chief's notes, so chief_forget withdraws it). */
fun agentNoted(account: Account, agent: JsonObject, text: String): JsonObject =
    ko("handle" to "o/${uuid()}", "text" to text, "at" to now(), "source" to "agent", "agentId" to agent.str("id")).also { account.list("notes") += it }

/** A memory file [agent] wrote on the person's computer ([name], e.g. "knowledge.md"), at version 1. */
fun agentWrote(account: Account, agent: JsonObject, name: String, text: String): JsonObject =
    ko("agentId" to agent.str("id"), "name" to name, "text" to text, "version" to 1, "updatedAt" to now()).also { account.list("agentFiles") += it }
private fun files(a: Account, agent: JsonObject) = a.list("agentFiles").filter { it.str("agentId") == agent.str("id") }

// -- what appears on the person's computers: the real server learns of each from the computer; the driver's `as`
// verbs (registerAgents) and the computer's redeeming of a hand-off code (StandInServer) call these.

/** A computer [name] signs in to [account] (Chief's program there redeems a hand-off code), reporting the coding tools
 *  ([clis], e.g. "claude", "codex") it found; [device] is the device its sign-in recorded, else it signs in here. It
 *  waits, once, for "Your computer" to see it arrive. Gives its record. */
fun computerSignsIn(account: Account, name: String, clis: List<String> = emptyList(), device: String? = null): JsonObject {
    val id = device ?: signsIn(account, name)["id"].let { (it as JsonPrimitive).content }
    return ko("deviceId" to id, "name" to name, "title" to name, "status" to ko("words" to "Online", "tone" to "ok"), "lastSeenAt" to now(),
        "clis" to clis.map { ko("name" to it) }).also {
        account.list("computers") += it
        account.list("agentsWaiting") += ko("for" to "computer", "ref" to id, "kind" to "computer", "path" to "/agents/computer/$id")
    }
}

/** The computer [name] names (its name or device id), else a refusal. */
fun computerNamed(account: Account, name: String): JsonObject =
    account.list("computers").firstOrNull { it.str("name").equals(name, true) || it.str("deviceId").equals(name, true) }
        ?: throw Refusal(404, "not_found", "There is no computer $name.")

/** A coding agent's session runs on [computer] in [folder], started with [prompt]: the computer reports it to the
 *  session directory, Chief reads it (Memory's ranSession) and notes which computer works on that project. Gives its key. */
fun sessionRuns(account: Account, computer: JsonObject, folder: String, prompt: String, harness: String = "claude"): String {
    val native = ranSession(account, folder, prompt).split('/')[1]
    // The directory's key names the computer, the harness and the session, as a message is addressed to it.
    val key = listOf(computer.str("deviceId"), harness, native).joinToString(":")
    account.list("sessionDirectory") += ko("factKey" to key, "contextId" to uuid(), "displayName" to prompt, "harness" to harness, "provider" to HARNESSES[harness],
        "machineLabel" to computer.str("name"), "deviceId" to computer.str("deviceId"), "nativeSessionId" to native, "repoRoot" to folder,
        "presence" to ko("state" to "observed", "observedAt" to now(), "freshness" to "live"), "lastActivityAt" to now())
    val kept = account.list("routingPreferences")
    if (kept.none { it.str("repository") == folder })
        kept += ko("repository" to folder, "deviceId" to computer.str("deviceId"), "machine" to computer.str("name"), "harness" to harness)
    return key
}

/** [computer] keeps [folder] in sync: Chief reads it there (Keys' computerReads), it is among the computer's folders (those a
 *  space offers its agents), and it is a synced folder, home on the first computer that has it; a second computer's copy
 *  of the same folder is merged into it (an undoable merge). */
fun folderSyncs(account: Account, computer: JsonObject, folder: String): JsonObject {
    computerReads(account, computer.str("name")!!, "folder", listOf(folder))
    account.list("computers").change(computer) { this["folders"] = (computer["folders"] as? JsonArray).orEmpty() + ko("path" to folder) }
    val place = ko("deviceId" to computer.str("deviceId"), "machine" to computer.str("name"), "connectorInstanceId" to uuid())
    val copy = { home: Boolean -> JsonObject(place + ko("role" to if (home) "home" else "copy", "online" to true, "current" to true, "tone" to "ok",
        "words" to if (home) "The home copy, on ${computer.str("name")}" else "A copy, on ${computer.str("name")}")) }
    val sources = account.list("sources")
    val name = folder.trimEnd('/').substringAfterLast('/')
    val same = sources.firstOrNull { it.str("name") == name }
        ?: return ko("id" to uuid(), "kind" to "folder", "name" to name, "what" to "Folder", "home" to place, "copies" to listOf(copy(true)),
            "line" to "In sync on ${computer.str("name")}", "status" to ko("words" to "In sync", "tone" to "ok")).also { sources += it }
    return sources.change(same) {
        this["copies"] = (same["copies"] as JsonArray) + copy(false)
        this["merges"] = listOf(ko("id" to uuid(), "words" to "Merged $name on ${computer.str("name")} into this folder.", "undoable" to true, "copy" to place["connectorInstanceId"]))
        this["line"] = "In sync on ${(same["copies"] as JsonArray).size + 1} computers"
    }
}

/** An agent called [name] asks to connect to [account]'s Chief: the request "Allow an agent that asked" reads, by its
 *  link (…/agents/allow/<id>) and the code the agent shows. */
fun agentAsks(account: Account, name: String): JsonObject {
    val code = uuid().filter { it.isLetterOrDigit() }.uppercase().let { "${it.take(4)}-${it.drop(4).take(4)}" }
    return ko("id" to uuid(), "agentName" to name, "code" to code, "at" to now()).also { account.list("agentRequests") += it }
}

/** Chief's program on [computer] finds an agent [system] ("hermes" or "openclaw") running there, with its [agents]. */
fun systemFound(account: Account, computer: JsonObject, system: String, agents: List<String>): JsonObject {
    val shown = if (system == "openclaw") "OpenClaw" else "Hermes"
    return ko("keyId" to "k${uuid().take(8)}", "name" to "$shown on ${computer.str("name")}", "system" to system, "systemName" to shown,
        "mode" to "local", "machine" to computer.str("name"), "deviceId" to computer.str("deviceId"), "where" to computer.str("name"),
        "state" to "found", "health" to "ok", "agents" to agents.map { ko("name" to it, "joined" to false, "level" to "space") })
        .also { account.list("agentSystems") += it }
}

/** [account]'s agents of Hermes or OpenClaw that joined her Chief, each with its system: in each of her spaces, at the
 *  one level it has in all of them (Spaces.kt's chief_space_people and chief_space_agents list them). */
fun systemAgents(account: Account): List<Pair<JsonObject, JsonObject>> = account.list("agentSystems").flatMap { k ->
    (k["agents"] as JsonArray).filter { it.yes("joined") == true }.map { k to it as JsonObject } }

/** What [agent] reads of the person's memory: nothing but its own until she lets it read some or all. */
private fun reading(agent: JsonObject): JsonObject {
    val read = agent.str("reading") ?: "none"
    val some = (agent["some"] as? JsonObject)?.values?.sumOf { (it as JsonArray).size } ?: 0
    return JsonObject(ko("read" to read, "offered" to true, "words" to listOf(when (read) {
        "all" -> "It reads all of your memory."; "some" -> "It reads $some part${if (some == 1) "" else "s"} of your memory you chose."; else -> "It reads only its own memory." }))
        + ((agent["some"] as? JsonObject) ?: JsonObject(emptyMap())))
}

/** A grant as the server keeps it: the fields sent, with what its keys come to (keyCeiling: "all", or each key by id
 *  and name), the longest a cap it hands out lasts, and whether it asks first ("confirm", unless set to "auto"). */
private fun grantOf(a: Account, sent: JsonObject): JsonObject {
    val keys = sent["keys"]
    val ceiling = if (keys is JsonArray) keys.map { k -> ko("keyId" to k.str("keyId"), "name" to a.list("connections").firstOrNull { it.str("id") == k.str("keyId") }.str("name")) } else "all"
    return JsonObject(sent + ko("keys" to (keys ?: "all"), "keyCeiling" to ceiling, "maxCapTtlSeconds" to (sent.num("maxCapTtlSeconds") ?: 86400),
        "approvalMode" to (sent.str("approvalMode") ?: "confirm"), "revoked" to false))
}

/** An app or agent of the person's own (kind "harness") with its [grant], as connecting or allowing one makes it. */
private fun connected(a: Account, name: String, grant: JsonObject): JsonObject = ko("id" to uuid(), "kind" to "harness", "name" to name,
    "slug" to name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-'), "status" to "active", "grant" to grantOf(a, grant),
    "revision" to 1, "createdAt" to now()).also { agents(a) += it }

/** An agent's row on the Agents page (AgentRowView). */
private fun jobRow(a: Account, agent: JsonObject): JsonObject {
    val paused = agent.str("status") == "paused" || fleet(a).pausedAll
    val working = a.list("runs").any { it.str("agentId") == agent.str("id") && it.str("state") == "running" }
    val app = agent.str("kind") == "harness"
    return ko("ref" to agent.str("id"), "agentId" to agent.str("id"), "kind" to if (app) "connection" else "job", "name" to agent.str("name"),
        "grantIds" to if (app) listOf(agent.str("id")) else null,
        "line" to (agent.str("purpose") ?: agent.str("name")), "paused" to paused,
        "status" to ko("words" to when { paused -> "Paused"; working -> "Working"; else -> "Quiet" }, "tone" to if (paused) "warn" else "ok"),
        "path" to "/agents/@${agent.str("slug")}", "face" to agent.str("face"),
        "actions" to ko("rename" to true, "pause" to true, "remove" to "revoke"))
}

/** What the list shows of an agent (AgentSummary), with its row. */
private fun summary(a: Account, agent: JsonObject) = JsonObject(agent.filterKeys { it in SUMMARY } + ko("row" to jobRow(a, agent)))
private val SUMMARY = setOf("id", "kind", "name", "slug", "status", "purpose", "deviceId", "face", "grant")
private val DETAIL = setOf("revision", "wakeByPeers", "budgets", "managed", "profile")

/** Records a run of [agent] (kind "run" events too), and gives it. The stand-in runs nothing: a run stays running
 *  until it is cancelled (chief_run_cancel) or the agent ends it (runEnds); what it does meanwhile is runActs's. */
private fun startRun(a: Account, agent: JsonObject, trigger: String): JsonObject {
    val run = ko("id" to uuid(), "seq" to a.list("runs").count { it.str("agentId") == agent.str("id") } + 1,
        "agentId" to agent.str("id"), "agent" to "@${agent.str("slug")}", "state" to "running",
        "trigger" to trigger, "startedAt" to now(),
        "told" to a.list("deliveries").filter { it.str("agentId") == agent.str("id") }.map { it.str("text") })
    a.list("deliveries").removeIf { it.str("agentId") == agent.str("id") }
    a.list("runs") += run
    event(a, agent, "run.started", "started")
    return run
}

/** [agent]'s running run, if any. */
private fun running(a: Account, agent: JsonObject) = a.list("runs").lastOrNull { it.str("agentId") == agent.str("id") && it.str("state") == "running" }

/** What [agent]'s running run did on the person's behalf ([summary], e.g. "Sent you the summary"): an effect she may undo. */
fun runActs(account: Account, agent: JsonObject, summary: String, kind: String = "message"): JsonObject {
    val run = running(account, agent) ?: throw Refusal(409, "conflict", "${agent.str("name")} is not running.")
    val effect = ko("effectId" to uuid(), "kind" to kind, "summary" to summary, "occurredAt" to now(), "undoable" to true)
    account.list("runs").change(run) { this["effects"] = (run["effects"] as? JsonArray).orEmpty() + effect }
    return effect
}

/** [agent]'s running run ends, with its [summary]. */
fun runEnds(account: Account, agent: JsonObject, summary: String): JsonObject {
    val run = running(account, agent) ?: throw Refusal(409, "conflict", "${agent.str("name")} is not running.")
    event(account, agent, "run.finished", "done")
    return account.list("runs").change(run) { this["state"] = "done"; this["status"] = "done"; this["settledAt"] = now(); this["summary"] = summary }
}

/** Adds what chief_stream_list shows. */
private fun event(a: Account, agent: JsonObject, what: String, outcome: String) {
    a.list("events") += ko("id" to uuid(), "at" to now(), "kind" to "run", "what" to what, "outcome" to outcome,
        "agent" to ko("id" to agent.str("id"), "name" to agent.str("name")))
}

private fun skillOf(agent: JsonObject) = agent["skill"] as? JsonObject ?: ko("version" to 1, "files" to listOf(
    ko("path" to "SKILL.md", "content" to "# ${agent.str("name")}\n\n${agent.str("purpose").orEmpty()}\n")))

// -- drafts -----------------------------------------------------------------------------------------------------------

private val DAILY = ko("rrule" to "FREQ=DAILY;BYHOUR=8;BYMINUTE=0", "tz_mode" to "owner", "words" to "Every day at 08:00")
private val WEEKDAYS = ko("rrule" to "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR;BYHOUR=8;BYMINUTE=0", "tz_mode" to "owner", "words" to "Mon, Tue, Wed, Thu, Fri at 08:00")

/** A draft from the person's words, as the real server's model would make it: a name from the words' main clause,
 *  the words as its job, a schedule when the words ask for one. */
private fun newDraft(a: Account, org: String, words: String, fields: JsonObject?): JsonObject {
    val clause = words.split(Regex("[.,;:\n]")).maxBy { it.trim().length }.trim()
    val name = clause.split(Regex("\\s+")).take(4).joinToString(" ").replaceFirstChar { it.uppercase() }.take(80)
    val lower = words.lowercase()
    val cadence = when { "weekday" in lower -> WEEKDAYS; "every" in lower || "daily" in lower -> DAILY; else -> null }
    val full = if ("full computer access" in lower) ko("access" to "full") else null
    val all = ko("name" to name, "job" to words, "cadence" to cadence, "caps" to emptyList<Any>(), "computerAccess" to full) + (fields ?: JsonObject(emptyMap()))
    return ko("id" to uuid(), "version" to 1, "org" to org, "fields" to all,
        "computers" to a.list("computers").map { ko("id" to it.str("deviceId"), "name" to it.str("name")) }).also { a.list("agentDrafts") += it }
}

private fun draftOf(a: Account, call: ToolCall): JsonObject {
    val draft = a.list("agentDrafts").firstOrNull { it.str("id") == call.need("draftId") }
        ?: throw Refusal(404, "not_found", "That draft is gone.")
    val version = call.args.num("version")
    if (version != null && version != draft.num("version")) throw Refusal(409, "conflict", "The review changed.", "review_changed")
    return draft
}

private fun hash(draft: JsonObject) = sha256("${draft.str("id")}/${draft.num("version")}")

/** The draft as the review reads it (AgentSetupReview.read), its sections and card from the draft's fields. */
private fun review(server: StandInServer, a: Account, draft: JsonObject): JsonObject {
    val f = draft["fields"] as JsonObject
    val name = f.str("name")!!; val job = f.str("job")!!
    val cadence = f["cadence"].str("words") ?: "When asked"
    val section = { part: String, title: String, text: String -> ko("part" to part, "title" to title, "text" to text) }
    // Full computer access (asked for in the words) is on a computer she picks, and she confirms it before it is on.
    val full = f["computerAccess"].str("access") == "full"
    val on = (draft["computers"] as? JsonArray).orEmpty().firstOrNull { it.str("id") == f["computerAccess"].str("computer") }.str("name")
    val access = if (!full) "Restricted" else if (on == null) "Full computer access, on a computer you choose" else "Full computer access on $on"
    val rung = f.str("authorityRung")?.takeIf { it in RUNG_TITLES } ?: "ask"
    val worksFor = if (draft.str("org")!!.startsWith("personal-")) "Just you" else a.list("orgs").firstOrNull { it.str("id") == draft.str("org") }.str("name") ?: "Your company"
    val spaceNames = spacesOf(server, a).associate { it.str("spaceId") to it.str("name") }
    val spaces = (f["spaces"] as? JsonArray).orEmpty().mapNotNull { sp -> spaceNames[sp.str("spaceId")]?.let { n -> if (sp.str("level") == "memory") "$n (with memory)" else n } }.joinToString(", ")
    val caps = (f["caps"] as? JsonArray).orEmpty().mapNotNull { c -> a.list("caps").firstOrNull { it.str("capId") == c.str("capId") }.let { it.str("title") ?: it.str("label") } }.joinToString(", ")
    val accounts = (f["accounts"] as? JsonArray).orEmpty().mapNotNull { k -> a.list("connections").firstOrNull { it.str("id") == (k.str("keyId") ?: (k as? JsonPrimitive)?.content) }.str("name") }.joinToString(", ")
    val harness = (f["advanced"] as? JsonObject)?.let { adv -> HARNESSES[adv.str("harness")]?.let { h -> (draft["computers"] as? JsonArray).orEmpty()
        .firstOrNull { it.str("id") == adv["machine"].str("deviceId") }.str("name")?.let { "$h on $it" } ?: h } }
    return ko("draft" to ko("id" to draft.str("id"), "version" to draft.num("version"), "reviewHash" to hash(draft),
        "status" to "ready", "ready" to (!full || on != null), "fields" to f, "caps" to emptyList<Any>(),
        "needs" to if (full && on == null) listOf("Choose the computer it works on.") else emptyList<Any>(),
        "computerChoices" to if (full && on == null) draft["computers"] else null,
        "fullAccessWarning" to on?.let { "It can do anything you can do on $it." },
        "agentName" to name, "worksFor" to ko("orgId" to draft.str("org")),
        "sections" to listOf(section("org", "Works for", worksFor), section("job", "Job", job), section("caps", "Capabilities", caps.ifEmpty { "None yet" }),
            section("accounts", "Accounts", accounts.ifEmpty { "None waiting" }), section("cadence", "When it runs", cadence),
            section("advanced", "Advanced", harness?.let { "Runs on $it" } ?: "Chief's defaults"),
            section("computerAccess", "Computer access", access), section("spaces", "Spaces", spaces.ifEmpty { "None" }), section("names", "Name", name)),
        "card" to ko("name" to name, "job" to job, "when" to cadence, "uses" to listOf(caps, accounts).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { "Nothing of yours yet" },
            "where" to (on ?: if (full) "A computer you choose" else harness ?: "Chief in the cloud"),
            "authority" to ko("ceiling" to rung, "title" to RUNG_TITLES[rung], "asks" to if (rung == "ask") "It asks you before it takes on anything new." else "It takes on what this allows without asking."))))
}
private val RUNG_TITLES = mapOf("ask" to "Asks first", "reads" to "Auto-adds read-only access", "full" to "Auto-adds on your accounts", "evolving" to "Builds its own caps")

internal fun registerAgents(server: StandInServer) {
    val tools = server.tools

    // What other parties do, for the driver's `as` action: a computer (who: its name) signs in with the coding tools it
    // found, runs a session in a folder, syncs a folder, finds an agent system; an agent (who: its name) asks to
    // connect; an agent's running run (who: the agent's name or @slug) acts for her or ends.
    server.others["signs-in"] = { p ->
        val c = p.me.list("computers").firstOrNull { it.str("name").equals(p.who, true) }
        if (c == null) computerSignsIn(p.me, p.who, p.words).let { "${p.who} signed in to ${p.me.email}'s Chief, with ${p.words.ifEmpty { listOf("no coding tools") }.joinToString(", ")}" }
        // Its tools keep the order she set (chief_computer_work_set's move); one it newly found goes last.
        else p.me.list("computers").change(c) { val kept = (c["clis"] as? JsonArray).orEmpty().mapNotNull { it.str("name") }
            this["clis"] = (kept.filter { it in p.words } + p.words.filter { it !in kept }).map { ko("name" to it) }; remove("reason"); this["status"] = ko("words" to "Online", "tone" to "ok") }
            .let { "${p.who} checked in, with ${p.words.joinToString(", ")}" }
    }
    // A computer's Chief program scans the code the phone shows (the hand-off made last) and redeems it, as it would.
    server.others["scans-code"] = { p ->
        val c = java.net.URL("${server.origin}/auth/device/redeem").openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(ko("code" to server.lastHandoff, "device_id" to uuid(), "device_name" to p.who, "platform" to "macos", "tools" to p.words).toString().toByteArray()) }
        "${p.who} scanned the code on the phone: ${if (c.responseCode == 200) "signed in" else "refused (${c.responseCode})"}"
    }
    // A computer's Chief program shows a code to sign in a phone (its "Sign in a phone"), made as the app makes one.
    server.others["shows-code"] = { p ->
        val made = server.tools.getValue("chief_handoff_create")(ToolCall(server, p.me, p.who, JsonObject(mapOf("to" to JsonPrimitive("phone"))), null))
        "${p.who} shows a code for a phone, with its link ${made.str("deepLink")}"
    }
    // Chief's program on a computer stops answering (still signed in): its page offers to restart it.
    server.others["stops-answering"] = { p ->
        val c = computerNamed(p.me, p.who)
        p.me.list("computers").change(c) { this["status"] = ko("words" to "Not answering", "tone" to "warn")
            this["reason"] = ko("code" to "not_answering", "words" to "Chief on ${c.str("name")} stopped answering", "tone" to "warn", "restart" to ko("offered" to true)) }
        "Chief on ${p.who} stopped answering"
    }
    server.others["runs-session"] = { p ->
        val key = sessionRuns(p.me, computerNamed(p.me, p.who), p.words.first(), p.words.drop(1).joinToString(" ").ifEmpty { "Carry on" })
        "${p.who} runs a session in ${p.words.first()} ($key)"
    }
    server.others["syncs-folder"] = { p ->
        val src = folderSyncs(p.me, computerNamed(p.me, p.who), p.words.first())
        "${p.who} syncs ${src.str("name")}, now on ${(src["copies"] as JsonArray).size} computer(s)"
    }
    server.others["finds-system"] = { p ->
        val key = systemFound(p.me, computerNamed(p.me, p.who), p.words.first(), p.words.drop(1).ifEmpty { listOf("default") })
        "Chief on ${p.who} found ${key.str("name")}"
    }
    server.others["asks-to-connect"] = { p ->
        val asked = agentAsks(p.me, p.who)
        "${p.who} asks to connect: ${server.origin}/agents/allow/${asked.str("id")} with code ${asked.str("code")}"
    }
    fun agentNamed(a: Account, who: String) = live(a).firstOrNull { it.str("name").equals(who, true) } ?: agentOf(a, who)
    server.others["acts"] = { p -> "${p.who}: ${runActs(p.me, agentNamed(p.me, p.who), p.words.joinToString(" ")).str("summary")}" }
    server.others["finishes"] = { p -> "${p.who} ended its run: ${runEnds(p.me, agentNamed(p.me, p.who), p.words.joinToString(" ")).str("summary")}" }
    // An agent of hers makes a cap, as one does through its grant (the person's caps, Caps.kt, noting which agent made it).
    server.others["makes-cap"] = { p ->
        val agent = agentNamed(p.me, p.who)
        val cap = madeCap(p.me, p.words.joinToString(" "))
        p.me.list("caps").change(cap) { this["agentId"] = agent.str("id") }
        "${agent.str("name")} made the cap ${cap.str("title")}"
    }

    // -- the Agents page ------------------------------------------------------------------------------------------
    tools["chief_agent_list"] = { call ->
        val a = call.account
        val pausedAll = fleet(a).pausedAll
        val computers = a.list("computers")
        // Where Your Chief answers: on her computers while one is signed in, else in the cloud unless she turned it off.
        val answers = when { computers.isNotEmpty() -> "On ${computers.joinToString(", ") { it.str("name")!! }}"; fleet(a).cloud != "off" -> "In the cloud"; else -> null }
        ko("agents" to live(a).map { summary(a, it) }, "pausedAll" to pausedAll,
            "connect" to ko("frontDoorUrl" to call.server.secureOrigin, "connectorUrl" to "${call.server.secureOrigin}/mcp"),
            "overview" to ko("schema" to "chief-agents-page/v1", "pausedAll" to pausedAll,
                "yourChief" to ko("answers" to (answers ?: "Nowhere yet"), "status" to if (answers == null) ko("words" to "Off", "tone" to "warn") else ko("words" to "Answering", "tone" to "ok"),
                    "whenOff" to "Chief in the cloud answers while no computer of yours does.", "cloud" to ko("offered" to true),
                    "computers" to computers.map { ko("deviceId" to it.str("deviceId"), "name" to it.str("name")) }, "path" to "/agents/chief"),
                // What waits on her: agents that asked to connect, messages held for an agent's next run.
                "attention" to a.list("agentRequests").map { ko("words" to "${it.str("agentName")} asks to connect to your Chief", "action" to "Review",
                    "detail" to "Allow it with the link and code it shows you.", "path" to "/agents/add/app?tab=other") } +
                    a.list("deliveries").takeIf { it.isNotEmpty() }?.let { listOf(ko("words" to "${it.size} message${if (it.size == 1) "" else "s"} wait for delivery",
                        "action" to "Open", "path" to "/agents/settings")) }.orEmpty(),
                "jobs" to live(a).filter { it.str("kind") == "standing" }.map { jobRow(a, it) }, "computers" to a.list("computers"),
                "apps" to live(a).filter { it.str("kind") == "harness" }.map { jobRow(a, it) }))
    }
    tools["chief_machine_list"] = { call ->
        val f = fleet(call.account)
        ko("machines" to call.account.list("computers").map { ko("deviceId" to it.str("deviceId"), "name" to it.str("name"), "online" to true, "clis" to it["clis"], "work" to it["work"]) },
            "paused" to f.pausedAll, "pausedUntil" to f.pausedUntil)
    }
    // -- one computer, and the coding tools it uses for the work it takes. A computer signs in from
    // elsewhere (computerSignsIn): its record under "computers" holds deviceId, name and the tools ("clis") it found.
    fun computerOf(a: Account, id: String) = a.list("computers").firstOrNull { it.str("deviceId").equals(id, true) }
        ?: throw Refusal(404, "not_found", "You have no such computer.")
    fun work(c: JsonObject): JsonObject {
        val off = (c["workOff"] as? JsonArray).orEmpty().map { (it as JsonPrimitive).content }
        val clis = (c["clis"] as? JsonArray).orEmpty().mapNotNull { it.str("name") }
        return ko("deviceId" to c.str("deviceId"), "autoConnect" to (c.yes("autoConnect") ?: false),
            "connectable" to clis.size, "connected" to clis.count { c["chiefIn"].str(it) != "out" },
            "rows" to (c["clis"] as? JsonArray).orEmpty().mapIndexed { i, cli -> val h = cli.str("name")!!
                ko("harness" to h, "name" to (HARNESSES[h] ?: h), "rank" to i + 1, "on" to (h !in off), "plan" to (cli.str("plan") ?: "Plan not reported"),
                    "chief" to (c["chiefIn"].str(h) ?: "in"), "byChief" to (c["chiefIn"].str(h) != "out")) })
    }
    // Pausing a computer: it takes no work (and wakes no agent) until resumed or [until].
    fun machineWork(c: JsonObject) = c["work"] as? JsonObject ?: ko("deviceId" to c.str("deviceId"), "assistant" to true, "wakes" to true, "agentsOff" to emptyList<Any>())
    fun paused(a: Account, c: JsonObject, on: Boolean, until: String?): JsonObject {
        val work = JsonObject(machineWork(c).filterKeys { it !in setOf("paused", "pausedAt", "pausedUntil") } +
            if (on) ko("paused" to true, "pausedAt" to now(), "pausedUntil" to until) else ko("paused" to false))
        a.list("computers").change(c) { this["work"] = work; this["paused"] = on
            this["status"] = if (on) ko("words" to "Paused", "tone" to "warn") else ko("words" to "Online", "tone" to "ok") }
        return ko("machine" to work)
    }
    tools["chief_machine_pause"] = { call -> paused(call.account, computerOf(call.account, call.need("deviceId")), true, call.string("until")) }
    tools["chief_machine_resume"] = { call -> paused(call.account, computerOf(call.account, call.need("deviceId")), false, null) }
    tools["chief_machine_rename"] = { call ->
        val a = call.account
        ko("computer" to a.list("computers").change(computerOf(a, call.need("deviceId"))) { this["name"] = call.need("name"); this["title"] = call.need("name") })
    }
    // The computer restarts Chief's program when it next checks in (within a minute); here it is only asked.
    tools["chief_computer_restart"] = { call ->
        val a = call.account
        val c = a.list("computers").change(computerOf(a, call.need("deviceId"))) {
            this["restartAskedAt"] = now()
            (get("reason") as? JsonObject)?.let { r -> this["reason"] = JsonObject(r + ko("restart" to ko("pending" to true))) }
        }
        ko("asked" to true, "words" to "Asked ${c.str("name")} to restart Chief. It is back within a minute.")
    }
    // Chief put into a coding tool on the computer (connect) or taken out of it; an edit of hers to the tool's settings
    // kept or replaced by Chief's.
    tools["chief_computer_tool_chief"] = { call ->
        val a = call.account
        val c = computerOf(a, call.need("deviceId"))
        val h = call.need("harness")
        if ((c["clis"] as? JsonArray).orEmpty().none { it.str("name") == h }) throw Refusal(404, "not_found", "${c.str("name")} has no $h.")
        val act = call.need("act")
        work(a.list("computers").change(c) {
            when (act) {
                "connect", "take_out" -> this["chiefIn"] = JsonObject((c["chiefIn"] as? JsonObject).orEmpty() + ko(h to if (act == "connect") "in" else "out"))
                "replace_edit", "keep_edit" -> this["edited"] = (c["edited"] as? JsonArray).orEmpty().filter { it.str("harness") != h }
                else -> throw Refusal(400, "invalid_input", "No such act.")
            }
        })
    }
    tools["chief_computer_show"] = { call -> ko("computer" to computerOf(call.account, call.need("deviceId")), "gaps" to emptyList<Any>()) }
    tools["chief_computer_work"] = { call -> work(computerOf(call.account, call.need("deviceId"))) }
    // The computer looks for its coding tools again within a minute: what it reported last (computerSignsIn, the
    // signs-in verb again) is what it has.
    tools["chief_computer_check"] = { call ->
        val a = call.account
        val c = a.list("computers").change(computerOf(a, call.need("deviceId"))) { this["checkedAt"] = now() }
        val found = (c["clis"] as? JsonArray).orEmpty().mapNotNull { HARNESSES[it.str("name")] ?: it.str("name") }
        JsonObject(work(c) + ko("summary" to if (found.isEmpty()) "${c.str("name")} found no coding tools." else "${c.str("name")} found ${found.joinToString(", ")}."))
    }
    tools["chief_computer_work_set"] = { call ->
        val a = call.account
        val c = computerOf(a, call.need("deviceId"))
        val off = (c["workOff"] as? JsonArray).orEmpty().map { (it as JsonPrimitive).content }.toMutableSet()
        (call.args["tools"] as? JsonArray).orEmpty().forEach { t -> t.yes("on")?.let { on -> if (on) off -= t.str("harness")!! else off += t.str("harness")!! } }
        // A move takes a tool up the order by its steps (down when negative).
        val clis = (c["clis"] as? JsonArray).orEmpty().toMutableList()
        (call.args["move"] as? JsonObject)?.let { m -> clis.indexOfFirst { it.str("name") == m.str("harness") }.takeIf { it >= 0 }
            ?.let { i -> clis.removeAt(i).let { clis.add((i - m.num("by")!!.toInt()).coerceIn(0, clis.size), it) } } }
        work(a.list("computers").change(c) { this["workOff"] = off.toList(); this["clis"] = clis; call.args.yes("autoConnect")?.let { this["autoConnect"] = it } })
    }
    // Whether the computer takes Your Chief, wakes its sessions, and which agents with a job it runs.
    tools["chief_machine_work"] = { call ->
        val a = call.account
        val c = computerOf(a, call.need("deviceId"))
        val now = machineWork(c)
        val off = (now["agentsOff"] as JsonArray).map { (it as JsonPrimitive).content }.toMutableSet()
        (call.args["agents"] as? JsonArray).orEmpty().forEach { g -> if (g.yes("on") == true) off -= g.str("agent")!! else off += g.str("agent")!! }
        val work = JsonObject(now + ko("assistant" to call.args.yes("assistant"), "wakes" to call.args.yes("wakeSessions"), "agentsOff" to off.toList()))
        a.list("computers").change(c) { this["work"] = work }
        ko("machine" to work)
    }
    tools.putIfAbsent("chief_conversation_settings") { _ -> ko("settings" to ko("follow" to false)) }
    // Looking is asking her computers what agent systems run on them: what Chief's programs there found (systemFound) is
    // kept; each computer that answers has looked, one whose Chief stopped answering has not.
    tools["chief_agent_systems"] = { call ->
        ko("keys" to call.account.list("agentSystems"), "looked" to if (call.args.yes("look") != true) null else call.account.list("computers").map { c ->
            ko("name" to c.str("name"), "outcome" to if ((c["reason"] as? JsonObject).str("code") == "not_answering") "not_answering" else "looked") })
    }
    // A Hermes or OpenClaw server added by its address and key. The real server asks the system to approve
    // Chief and reads its agents; here the first try for an address waits for that approval, and the next one (after
    // the person says they approved it) adds the server with the one agent (profile) named.
    server.routes["POST /api/v1/agent-systems/server"] = { r ->
        val a = r.account!!
        val f = server.json.parseToJsonElement(r.body) as JsonObject
        val url = f.str("url")!!; val system = f.str("system")!!
        val asked = a.list("agentSystemAsks")
        server.ok(if (asked.none { it.str("url") == url }) {
            ko("approval" to ko("request" to uuid())).also { asked += ko("url" to url) }
        } else {
            val host = runCatching { java.net.URI(url).host }.getOrNull() ?: url
            val shown = if (system == "openclaw") "OpenClaw" else "Hermes"
            ko("key" to ko("keyId" to "k${uuid().take(8)}", "name" to "$shown on $host", "system" to system, "systemName" to shown,
                "mode" to "server", "host" to host, "state" to "found", "health" to "ok",
                "agents" to listOf(ko("name" to f.str("agent"), "joined" to false, "level" to "space"))).also { a.list("agentSystems") += it })
        })
    }
    // Which of a system's agents join Chief, at what level; or the system set aside.
    tools["chief_agent_system_set"] = putSet@{ call ->
        val keys = call.account.list("agentSystems")
        val key = keys.firstOrNull { it.str("keyId") == call.need("keyId") } ?: throw Refusal(404, "not_found", "There is no such agent system.")
        if (call.args.yes("remove") == true) { keys.remove(key); return@putSet ko("removed" to true) }
        val chosen = (call.args["agents"] as? JsonArray).orEmpty().associateBy { it.str("name") }
        ko("key" to keys.change(key) {
            this["agents"] = (key["agents"] as JsonArray).map { ag ->
                val c = chosen[ag.str("name")] as? JsonObject ?: return@map ag
                val joined = c.yes("joined") == true
                // At Full computer on a server it also reaches her Chief, once connected there by a code (chief_agent_system_connect).
                val reaches = joined && c.str("level") == "full" && key.str("mode") == "server"
                JsonObject((ag as JsonObject).filterKeys { it != "connectPath" } + c.filterKeys { it != "until" } + ko("agentId" to if (joined) ag.str("agentId") ?: uuid() else null,
                    "reachesChief" to reaches, "connectPath" to if (reaches) "/agents/systems/${key.str("keyId")}/agents/${ag.str("name")}/chief" else null))
            }
            this["state"] = "on"
        })
    }
    // A code a system's agent at Full computer on its server signs in to her Chief with (run there; nothing runs here).
    tools["chief_agent_system_connect"] = { call ->
        val key = call.account.list("agentSystems").firstOrNull { it.str("keyId") == call.need("keyId") } ?: throw Refusal(404, "not_found", "There is no such agent system.")
        val ag = (key["agents"] as JsonArray).firstOrNull { it.str("name") == call.need("agent") && it.str("level") == "full" && it.yes("joined") == true }
            ?: throw Refusal(400, "invalid_input", "That agent isn't at Full computer on a server.")
        val code = "HC-${uuid().take(8).uppercase()}"
        ko("code" to code, "expiresAt" to Instant.now().plusSeconds(600).toString(), "agent" to ko("shownName" to (ag.str("shownName") ?: ag.str("name"))),
            "steps" to listOf(ko("title" to "On ${key.str("host")}, as its ${ag.str("name")} profile", "text" to "chief login --code $code")))
    }
    // -- pause, run now, remove, rename, face -----------------------------------------------------------------------
    tools["chief_agent_pause"] = { call ->
        val a = call.account
        if (call.string("agent") == null) fleet(a).apply { pausedAll = true; pausedUntil = call.string("until") }
        else agents(a).change(agentOf(a, call.need("agent"))) { this["status"] = "paused" }
        ko("paused" to true)
    }
    tools["chief_agent_resume"] = { call ->
        val a = call.account
        if (call.string("agent") == null) fleet(a).apply { pausedAll = false; pausedUntil = null }
        else agents(a).change(agentOf(a, call.need("agent"))) { this["status"] = "active" }
        ko("resumed" to true)
    }
    tools["chief_agent_wake"] = { call ->
        val a = call.account
        val agent = agentOf(a, call.need("agent"))
        if (fleet(a).pausedAll || agent.str("status") == "paused") ko("delivery" to "held", "holdReason" to "paused")
        else ko("delivery" to "started", "cycle" to ko("id" to startRun(a, agent, "wake").str("id")))
    }
    // Its grant goes with it; the caps it made (kept with its agentId) only when she ends them too.
    tools["chief_agent_revoke"] = { call ->
        val a = call.account
        val agent = agents(a).change(agentOf(a, call.need("agent"))) { this["revokedAt"] = now(); this["status"] = "revoked" }
        val made = if (call.args.yes("revokeCaps") != true) emptyList() else a.list("caps").filter { it.str("agentId") == agent.str("id") && it.str("state") == "live" }
        made.forEach { c -> a.list("caps").change(c) { this["state"] = "revoked" } }
        ko("revokedAt" to agent.str("revokedAt"), "grants" to if (agent["grant"] == null) 0 else 1, "revokedCaps" to made.size)
    }
    tools["chief_agent_rename"] = rename@{ call ->
        val a = call.account
        // A system's agent that joined goes by the name she gives it; its profile name stays.
        val id = call.need("agent")
        a.list("agentSystems").firstOrNull { k -> (k["agents"] as JsonArray).any { it.str("agentId") == id } }?.let { k ->
            a.list("agentSystems").change(k) { this["agents"] = (k["agents"] as JsonArray).map { if (it.str("agentId") == id) JsonObject(it as JsonObject + ko("shownName" to call.need("name"))) else it } }
            return@rename ko("renamed" to true)
        }
        ko("agent" to summary(a, agents(a).change(agentOf(a, call.need("agent"))) { this["name"] = call.need("name") }))
    }
    tools["chief_agent_face"] = { call ->
        val a = call.account
        ko("agent" to summary(a, agents(a).change(agentOf(a, call.need("agent"))) { this["face"] = call.string("face") }))
    }

    // -- a made agent's computer access, by the owner route. What she reviews is a token per choice (restricted, or
    // full on a computer through a harness), made from the agent's access revision: a save on a stale token is refused.
    fun accessAgent(r: StandInServer.Request) = agentOf(r.account!!, r.path.removePrefix("/api/v1/agents/").substringBefore('/'))
    fun token(agent: JsonObject, choice: String) = "${agent.str("id")}:${agent.num("accessRevision") ?: 1}:$choice"
    server.routes["GET /api/v1/agents/"] = { r ->
        val agent = accessAgent(r)
        val managed = agent["managed"] as JsonObject
        server.ok(ko("schema" to "chief-agent-computer-access/v1", "agent" to ko("id" to agent.str("id"), "name" to agent.str("name"), "handle" to agent.str("slug")),
            "machine" to (managed["machine"].str("deviceId")?.let(::JsonPrimitive) ?: JsonNull), "access" to managed["access"], "revision" to (agent.num("accessRevision") ?: 1),
            "restrictedReview" to token(agent, "restricted"),
            "computers" to r.account!!.list("computers").mapNotNull { c -> val on = (c["clis"] as? JsonArray).orEmpty().mapNotNull { it.str("name") }.filter { it in HARNESSES }
                if (on.isEmpty()) null else ko("deviceId" to c.str("deviceId"), "name" to c.str("name"), "harnesses" to on, "reviews" to on.associateWith { h ->
                    ko("review" to token(agent, "${c.str("deviceId")}:$h"), "words" to "${HARNESSES[h]} works on ${c.str("name")} as you do.") }) }))
    }
    server.routes["POST /api/v1/agents/"] = { r ->
        val agent = accessAgent(r)
        val f = server.json.parseToJsonElement(r.body) as JsonObject
        val full = f.str("access") == "full"
        if (f.str("review") != token(agent, if (full) "${f.str("deviceId")}:${f.str("harness")}" else "restricted"))
            throw Refusal(409, "conflict", "Its computer access changed since you opened it.", "review_changed")
        val access = if (!full) ko("kind" to "restricted", "full" to JsonNull) else ko("kind" to "full", "full" to ko("deviceId" to f.str("deviceId"), "harness" to f.str("harness"), "lasts" to f.str("lasts"),
            "endsAt" to if (f.str("lasts") == "week") Instant.now().plusSeconds(7 * 86400).toString() else JsonNull,
            "computer" to r.account!!.list("computers").firstOrNull { it.str("deviceId") == f.str("deviceId") }.str("name")))
        val revision = (agent.num("accessRevision") ?: 1) + 1
        agents(r.account!!).change(agent) { this["accessRevision"] = revision; this["managed"] = JsonObject(agent["managed"] as JsonObject + ko("access" to access)) }
        server.ok(ko("schema" to "chief-agent-computer-access-receipt/v1", "agentId" to agent.str("id"), "mutationKey" to f.str("mutationKey"),
            "revision" to revision, "access" to access))
    }

    // -- a new agent from plain words, its review and turning it on -------------------------------------------------
    tools["chief_agent_draft"] = { call ->
        val a = call.account
        when (call.need("action")) {
            // Without an org, the draft works for the person's own (chief_status's "personal-…").
            "create" -> review(server, a, newDraft(a, call.string("org") ?: "personal-${a.id.take(8)}", call.need("words"), call.args["fields"] as? JsonObject))
            "ask", "read" -> review(server, a, draftOf(a, call))
            "update" -> {
                val draft = draftOf(a, call)
                review(server, a, a.list("agentDrafts").change(draft) {
                    this["fields"] = JsonObject(draft["fields"] as JsonObject + (call.args["fields"] as JsonObject))
                    this["version"] = draft.num("version")!! + 1
                })
            }
            "drop" -> { a.list("agentDrafts").remove(draftOf(a, call)); ko("dropped" to true) }
            else -> throw Refusal(400, "invalid_input", "No such action.")
        }
    }
    tools["chief_agent_draft_apply"] = { call ->
        val a = call.account
        val draft = draftOf(a, call)
        if (call.string("reviewHash") != hash(draft)) throw Refusal(409, "conflict", "The review changed.", "review_changed")
        val f = draft["fields"] as JsonObject
        val made = addAgent(a, f.str("name")!!, f.str("job")!!, f["cadence"].str("words"), managed = true)
            .let { m -> f.str("authorityRung")?.takeIf { it in RUNG_TITLES }?.let { r -> agents(a).change(m) { this["managed"] = JsonObject(m["managed"] as JsonObject + ko("capCeiling" to r)) } } ?: m }
        // Its harness and computer (an agent added on a computer's harness), and the spaces it joins.
        val agent = (f["advanced"] as? JsonObject)?.let { adv -> agents(a).change(made) {
            this["profile"] = ko("spec" to ko("lead" to adv.str("harness")))
            this["managed"] = JsonObject(made["managed"] as JsonObject + ko("machine" to adv["machine"]))
        } } ?: made
        val full = f["computerAccess"] as? JsonObject
        if (full?.str("access") == "full") {
            if (call.args.yes("confirmedFullAccess") != true) throw Refusal(400, "invalid_input", "Confirm its full computer access first.")
            agents(a).change(agent) { this["managed"] = JsonObject(agent["managed"] as JsonObject + ko("access" to ko("kind" to "full",
                "full" to ko("deviceId" to full.str("computer"), "harness" to "claude", "lasts" to "until_off", "endsAt" to JsonNull,
                    "computer" to (draft["computers"] as JsonArray).first { it.str("id") == full.str("computer") }.str("name"))))) }
        }
        (f["spaces"] as? JsonArray).orEmpty().forEach { sp ->
            spacesState(server).levels["${sp.str("spaceId")}:${a.id}:${agent.str("id")}"] = sp.str("level") ?: "here"
        }
        a.list("agentDrafts").remove(draft)
        val change = uuid()
        a.list("agentChanges") += ko("id" to change, "agentId" to agent.str("id"))
        ko("effective" to true, "agentId" to agent.str("id"), "applied" to listOf("made ${agent.str("name")}"),
            "undo" to ko("change" to change), "change" to change)
    }
    tools["chief_permission_undo"] = { call ->
        val a = call.account
        val change = a.list("agentChanges").firstOrNull { it.str("id") == call.need("change") }
            ?: throw Refusal(404, "not_found", "There is nothing to undo.")
        val agent = agentOf(a, change.str("agentId")!!)
        agents(a).change(agent) { this["revokedAt"] = now(); this["status"] = "revoked" }
        a.list("agentChanges").remove(change)
        ko("said" to "Undone: ${agent.str("name")} is gone.")
    }

    // -- what may be added: harnesses and sessions on the person's computers, and apps by Chief's address -----------
    tools["chief_agent_add_choices"] = { call ->
        val a = call.account
        val spaces = spacesOf(server, a)
        // A harness (Claude Code, Codex) each of the person's computers found may run an agent of theirs, once Chief is
        // signed in to it there (chief_computer_tool_chief); a session running there may be named to join spaces.
        val harnesses = a.list("computers").flatMap { c -> (c["clis"] as? JsonArray).orEmpty().mapNotNull { cli ->
            val h = cli.str("name")!!.takeIf { it in HARNESSES } ?: return@mapNotNull null
            val signedIn = c["chiefIn"].str(h) != "out"
            ko("key" to "harness:${c.str("deviceId")}:$h", "title" to HARNESSES[h], "sub" to if (signedIn) "On ${c.str("name")}" else "On ${c.str("name")} · Chief isn't signed in to it",
                "action" to if (signedIn) "add" else "sign_in", "label" to if (signedIn) "Add" else "Sign in",
                "harness" to ko("id" to h, "name" to HARNESSES[h], "deviceId" to c.str("deviceId"), "computer" to c.str("name")))
        } }
        val sessions = a.list("sessionDirectory").map { r ->
            val named = r.str("name")
            ko("key" to "session:${r.str("contextId")}", "title" to r.str("displayName"),
                "sub" to "${HARNESSES[r.str("harness")] ?: r.str("harness")} on ${r.str("machineLabel")} · ${r.str("repoRoot")}",
                "action" to if (named == null) "name_it" else "added", "label" to if (named == null) "Name it" else "Named",
                "session" to ko("contextId" to r.str("contextId"), "harness" to r.str("harness"), "folder" to r.str("repoRoot")))
        }
        // An app (Claude, ChatGPT…) reaches Chief at its connector address.
        val apps = listOf(ko("key" to "address", "title" to "Claude, ChatGPT or another app", "sub" to "Paste Chief's address into the app",
            "action" to "copy_address", "label" to "Copy address", "url" to "${call.server.secureOrigin}/mcp"))
        ko("groups" to listOfNotNull(harnesses.takeIf { it.isNotEmpty() }?.let { ko("title" to "On your computers", "rows" to it) },
                sessions.takeIf { it.isNotEmpty() }?.let { ko("title" to "Sessions running now", "rows" to it) },
                ko("title" to "Apps", "rows" to apps)),
            "levels" to listOf(ko("level" to "here", "levelName" to "In this space", "words" to "Answer in this space only"),
                ko("level" to "memory", "levelName" to "With memory", "words" to "And from what's shared here")),
            "spaces" to spaces.map { ko("spaceId" to it.str("spaceId"), "name" to it.str("name")) },
            "space" to call.string("spaceId")?.let { id -> ko("spaceId" to id, "name" to spaces.firstOrNull { it.str("spaceId") == id }.str("name")) })
    }

    // -- what waits to be let in. A computer or app signs in from elsewhere (a computer
    // redeeming its hand-off code: computerSignsIn), leaving a row under "agentsWaiting" for that kind.
    tools["chief_agent_waiting"] = { call ->
        // Each arrival is told once: the first look after it came moves the page on to it.
        val kept = call.account.list("agentsWaiting")
        val rows = kept.filter { it.str("for") == call.need("for") }
        kept.removeAll(rows.toSet())
        ko("rows" to rows)
    }

    // -- an app or agent of the person's own, its grant. It signs in from its own machine with the code
    // later; here it is a record from the start, as the real server keeps it.
    tools["chief_agent_connect"] = { call ->
        val a = call.account
        val grant = call.args["grant"] as? JsonObject ?: throw Refusal(400, "invalid_input", "A grant is needed.")
        val agent = connected(a, call.need("name"), JsonObject(grant + ko("approvalMode" to "confirm")))
        ko("agent" to ko("id" to agent.str("id"), "name" to agent.str("name")), "code" to uuid().take(8).uppercase(),
            "expiresAt" to Instant.now().plusSeconds(300).toString())
    }
    tools["chief_agent_allow"] = { call ->
        val a = call.account
        val asked = a.list("agentRequests").firstOrNull { it.str("id") == call.need("registrationId") }
            ?: throw Refusal(404, "not_found", "No agent asked with that link.")
        val yes = call.need("decision") == "allow"
        if (yes && call.string("code") != asked.str("code")) throw Refusal(400, "invalid_input", "That code is not the one it showed.")
        a.list("agentRequests").remove(asked)
        val agent = if (yes) connected(a, asked.str("agentName")!!, ko("keys" to call.args["keys"], "connect" to call.args["connect"],
            "approvalMode" to call.string("approvalMode"))) else null
        ko("registration" to ko("id" to asked.str("id"), "agentName" to asked.str("agentName"), "status" to if (yes) "allowed" else "denied"),
            "agent" to agent?.let { ko("id" to it.str("id"), "name" to it.str("name")) })
    }
    // A change to an app's grant. Given all her connections with hold, it is held for a moment she may undo it in (undo
    // puts back the grant it had).
    tools["chief_grant_set"] = { call ->
        val a = call.account
        val agent = agentOf(a, call.need("agentId"))
        val was = (agent["grant"] as? JsonObject).orEmpty()
        if (call.args.yes("undo") == true) {
            val before = was["before"] as? JsonObject ?: throw Refusal(409, "conflict", "There is nothing to undo.")
            ko("grant" to agents(a).change(agent) { this["grant"] = before }["grant"], "status" to "undone")
        } else {
            val held = call.args.yes("hold") == true
            val effectiveAt = Instant.now().plusSeconds(8).toString()
            val grant = grantOf(a, JsonObject(was.filterKeys { it != "before" && it != "keysHeld" } + call.args.filterKeys { it == "keys" || it == "approvalMode" } +
                if (held) ko("before" to JsonObject(was.filterKeys { it != "before" }), "keysHeld" to effectiveAt) else ko()))
            agents(a).change(agent) { this["grant"] = grant }
            if (!held) ko("grant" to grant)
            else ko("grant" to grant, "status" to "held", "effectiveAt" to effectiveAt,
                "undo" to ko("tool" to "chief_grant_set", "input" to ko("agentId" to agent.str("id"), "undo" to true)))
        }
    }

    // -- Your Chief. Chief in the cloud answers while no computer of the person's does, unless they turned it off.
    fun cloud(a: Account): JsonObject {
        val computers = a.list("computers").size
        val state = if (fleet(a).cloud == "off") "off" else "on"
        return ko("state" to state, "choice" to fleet(a).cloud, "offered" to true, "machines" to computers, "machinesOnline" to computers,
            "answering" to when { computers > 0 -> "machine"; state == "on" -> "cloud"; else -> "waiting" })
    }
    // With nativeSessions, the sessions on her computers that cloud work may be handed on to.
    tools["chief_cloud_show"] = { call -> if (call.args.yes("nativeSessions") != true) cloud(call.account) else JsonObject(cloud(call.account) + ko(
        "nativeSessions" to call.account.list("sessionDirectory").map { ko("factKey" to it.str("factKey"), "label" to "${it.str("displayName") ?: it.str("repoRoot")} on ${it.str("machineLabel")}") })) }
    tools["chief_cloud_enable"] = { call -> fleet(call.account).cloud = "on"; cloud(call.account) }
    tools["chief_cloud_disable"] = { call -> fleet(call.account).cloud = "off"; cloud(call.account) }
    // Which computer takes a project's work: Chief records these as the person works in a project on a computer
    // (sessionRuns), under "routingPreferences"; the person may only remove one.
    tools["chief_routing_preferences"] = { call ->
        val kept = call.account.list("routingPreferences")
        call.args["remove"].str("repository")?.let { repo -> kept.removeIf { it.str("repository") == repo } }
        ko("preferences" to kept)
    }

    // -- agent settings. Chief's own defaults until the person changes them; a patch replaces the leaves it names.
    tools["chief_collaboration_settings"] = { call ->
        val a = call.account
        val kept = a.list("collaboration")
        val now = synchronized(kept) {
            kept.firstOrNull() ?: ko("policy_revision" to 1, "run_in_my_apps" to false, "consultation" to ko("enabled" to true,
                "hard_root_token_limit" to JsonNull, "daily_token_target" to JsonNull, "serving" to ko("kind" to "inherit"),
                "limits" to ko("maximum_duration_ms" to 60000, "maximum_sdk_turns" to 1, "maximum_output_tokens" to 2048,
                    "maximum_concurrent_per_recipient" to 1, "maximum_admissions_per_30_minutes" to 8))).also { kept += it }
        }
        val patch = call.args["patch"] as? JsonObject
        val settings = if (patch == null) now else {
            if (call.args.num("expected_policy_revision") != now.num("policy_revision"))
                throw Refusal(409, "conflict", "These settings changed meanwhile. Reopen them.", "revision_changed")
            fun merge(old: JsonObject, new: JsonObject): JsonObject = JsonObject(old + new.mapValues { (k, v) ->
                if (v is JsonObject && old[k] is JsonObject) merge(old[k] as JsonObject, v) else v })
            kept.change(now) {
                putAll(merge(now, patch)); this["policy_revision"] = now.num("policy_revision")!! + 1
                if ("run_in_my_apps" in patch) this["run_in_my_apps_decided"] = true
            }
        }
        JsonObject(settings + ko("schema" to "chief-collaboration-settings/v2", "owner_id" to a.id, "enabled" to (settings["enabled"] ?: true),
            "route_inventory" to ko("schema" to "chief-collaboration-route-inventory/v2", "routes" to emptyList<Any>(),
                "coverage" to ko("complete" to true))))
    }
    // Messages that wait for their agent's next run (chief_tell while none runs); one may be dropped before it is delivered.
    tools["chief_delivery_health"] = { call ->
        val waiting = call.account.list("deliveries")
        ko("plain" to ko("total" to waiting.size, "items" to waiting.map { ko("words" to it.str("words"), "messageId" to it.str("messageId"), "open" to 1, "canDrop" to true) }))
    }
    // A message not waiting here is one a session relayed: Thread.kt stops routing its replies.
    val relayed = tools.getValue("chief_message_handle")
    tools["chief_message_handle"] = handle@{ call ->
        val id = call.need("messageId")
        if (call.need("action") != "stop") throw Refusal(400, "invalid_input", "Only stop is handled here.")
        if (!call.account.list("deliveries").removeIf { it.str("messageId") == id }) return@handle relayed(call)
        ko("id" to id, "state" to "not_delivered", "deliveryReceipt" to ko("schema" to "chief-session-delivery/v2", "messageId" to id,
            "effect" to "none", "settled" to true, "basis" to "core_owner_stop_before_native_input"))
    }

    // -- synced folders. Folders are kept on the person's computers, which report them (folderSyncs): the
    // list is what the account holds under "sources".
    tools["chief_source_list"] = { call ->
        val device = call.string("deviceId")
        ko("sources" to call.account.list("sources").filter { src -> device == null || (src["copies"] as JsonArray).any { it.str("deviceId").equals(device, true) } })
    }
    fun sourceOf(a: Account, id: String) = a.list("sources").firstOrNull { it.str("id").equals(id, true) } ?: throw Refusal(404, "not_found", "There is no such folder.")
    fun place(copy: JsonElement) = ko("deviceId" to copy.str("deviceId"), "machine" to copy.str("machine"), "connectorInstanceId" to copy.str("connectorInstanceId"))
    // The home moves to another copy (or back, undoing a move); a repeated key gives the same move again.
    tools["chief_source_home_move"] = { call ->
        val a = call.account
        val src = sourceOf(a, call.need("sourceId"))
        val moves = (src["moves"] as? JsonArray).orEmpty()
        moves.firstOrNull { it.str("key") == call.need("idempotencyKey") }?.let { m -> ko("source" to src, "move" to m, "said" to m.str("words")) } ?: run {
            val undoes = call.string("undoes")?.let { u -> moves.firstOrNull { it.str("id").equals(u, true) && it.yes("undoable") == true }
                ?: throw Refusal(409, "conflict", "That move can't be undone now.") }
            val to = (undoes as? JsonObject)?.get("from").str("connectorInstanceId") ?: call.need("connectorInstanceId")
            val copies = src["copies"] as JsonArray
            val target = copies.firstOrNull { it.str("connectorInstanceId").equals(to, true) } ?: throw Refusal(404, "not_found", "There is no such copy.")
            if (target.str("role") == "home") throw Refusal(409, "conflict", "That copy is the home already.")
            val from = copies.first { it.str("role") == "home" }
            val move = ko("id" to uuid(), "at" to now(), "from" to place(from), "to" to place(target), "undoes" to undoes?.str("id"), "key" to call.need("idempotencyKey"),
                "words" to "Moved the home of ${src.str("name")} to ${target.str("machine")}.", "undoable" to (undoes == null))
            val moved = a.list("sources").change(src) {
                this["copies"] = copies.map { c -> JsonObject(c as JsonObject + ko("role" to if (c == target) "home" else "copy",
                    "words" to if (c == target) "The home copy, on ${c.str("machine")}" else "A copy, on ${c.str("machine")}")) }
                this["home"] = place(target)
                this["moves"] = listOf(move) + moves.map { JsonObject(it as JsonObject + ko("undoable" to false)) }
            }
            ko("source" to moved, "move" to move, "said" to move.str("words"))
        }
    }
    // Undoing a merge: the copy merged in is its own folder again.
    tools["chief_source_merge_undo"] = { call ->
        val a = call.account
        val id = call.need("mergeId")
        val src = a.list("sources").firstOrNull { s -> (s["merges"] as? JsonArray).orEmpty().any { it.str("id").equals(id, true) } }
            ?: throw Refusal(404, "not_found", "There is no such merge.")
        val merge = (src["merges"] as JsonArray).first { it.str("id").equals(id, true) }
        if (merge.yes("undoable") != true) throw Refusal(409, "conflict", "That merge can't be undone now.")
        val copy = (src["copies"] as JsonArray).first { it.str("connectorInstanceId") == merge.str("copy") }
        val left = a.list("sources").change(src) {
            this["copies"] = (src["copies"] as JsonArray).filter { it != copy }
            this["merges"] = (src["merges"] as JsonArray).map { JsonObject(it as JsonObject + ko("undoable" to false, "words" to "Undone: ${it.str("words")}")) }
            this["line"] = "In sync on ${(src["copies"] as JsonArray).size - 1} computer${if ((src["copies"] as JsonArray).size == 2) "" else "s"}"
        }
        a.list("sources") += ko("id" to uuid(), "kind" to "folder", "name" to src.str("name"), "what" to "Folder", "home" to place(copy),
            "copies" to listOf(JsonObject(copy as JsonObject + ko("role" to "home", "words" to "The home copy, on ${copy.str("machine")}"))),
            "line" to "In sync on ${copy.str("machine")}", "status" to ko("words" to "In sync", "tone" to "ok"))
        ko("source" to left, "said" to "${src.str("name")} on ${copy.str("machine")} is its own folder again.")
    }

    // -- session history and agents' messages. Sessions live on the person's computers, which report them: the
    // directory is what the account holds under "sessionDirectory" (what a computer reported, sessionRuns;
    // a query finds a session by its key or name), and messages are what the account holds under "agentMessages".
    tools["chief_session_list"] = { call ->
        val query = call.string("query")
        val rows = call.account.list("sessionDirectory").filter { query == null || it.str("factKey") == query || it.str("displayName")?.contains(query, true) == true }
        ko("schema" to "chief-session-directory/v1", "schemaVersion" to 1, "sessions" to rows.take(call.args.num("limit")?.toInt() ?: 40),
            "read" to ko("matched" to rows.size), "scope" to ko("view" to (call.string("view") ?: "history")))
    }
    // The latest a session said, as its computer last reported it.
    tools["chief_session_ask"] = { call ->
        val row = call.account.list("sessionDirectory").firstOrNull { it.str("factKey") == call.need("session") }
            ?: throw Refusal(404, "not_found", "There is no such session.")
        ko("text" to row.str("lastOutputExcerpt"), "state" to "answered", "readAt" to row.str("lastActivityAt"),
            "coverage" to ko("snapshot" to "As ${row.str("machineLabel")} last reported it."))
    }
    // A session named by the person: the name it goes by in spaces and the directory.
    tools["chief_collaboration_name"] = { call ->
        val kept = call.account.list("sessionDirectory")
        val row = kept.firstOrNull { it.str("contextId").equals(call.need("contextId"), true) } ?: throw Refusal(404, "not_found", "There is no such session.")
        val named = kept.change(row) { this["displayName"] = call.need("name"); this["name"] = call.need("name") }
        ko("contextId" to named.str("contextId"), "name" to named.str("name"))
    }
    tools["chief_inbox_list"] = { call ->
        val limit = call.args.num("limit")?.toInt() ?: 50
        ko("messages" to call.account.list("agentMessages").filter { m -> call.string("sessionId").let { it == null || m.str("sessionId") == it } }
            .filter { call.string("group") != "first" || (it["view"] as? JsonObject)?.str("group") == "first" }.take(limit))
    }
    // A session tells the person something: a question needs her (group "first"), anything else is only listed.
    server.others["messages"] = { p ->
        val row = p.me.list("sessionDirectory").lastOrNull { it.str("factKey") == p.who || it.str("displayName").equals(p.who, true) }
            ?: throw Refusal(404, "not_found", "There is no session ${p.who}.")
        val words = p.words.joinToString(" ")
        val ask = words.endsWith("?")
        // What it said is its latest answer, as its computer reports it.
        p.me.list("sessionDirectory").change(row) { this["lastOutputExcerpt"] = words; this["lastActivityAt"] = now() }
        p.me.list("agentMessages") += ko("sessionId" to row.str("factKey"), "createdAt" to now(), "view" to ko("derived" to true,
            "group" to if (ask) "first" else "all", "kind" to if (ask) "ask" else "tell", "from" to ko("whose" to "theirs", "name" to row.str("displayName")),
            "to" to ko("whose" to "you", "name" to p.me.name), "delivered" to true, "line" to words, "delivery" to "Delivered",
            "said" to "${row.str("displayName")} on ${row.str("machineLabel")}", "read" to false, "words" to words))
        "${row.str("displayName")} ${if (ask) "asks" else "tells"} you: $words"
    }

    // -- one agent's page ---------------------------------------------------------------------------------------------
    tools["chief_agent_show"] = { call ->
        val a = call.account
        val agent = agentOf(a, call.need("agent"))
        val runs = a.list("runs").filter { it.str("agentId") == agent.str("id") }.reversed()
        val live = runs.firstOrNull { it.str("state") == "running" }
        ko("agent" to JsonObject(agent.filterKeys { it in SUMMARY || it in DETAIL } + ko(
            "cadence" to agent.str("schedule")?.let { ko("words" to it) }, "liveCycle" to live, "state" to ko("heads" to files(a, agent).map {
                ko("name" to it.str("name"), "version" to it.num("version"), "updatedAt" to it.str("updatedAt"), "sizeBytes" to it.str("text")!!.length) }))),
            "runs" to runs.take(5), "reading" to reading(agent), "grant" to agent["grant"],
            // What it could be given to read: the person's accounts and the spaces she is in.
            "readingChoices" to if (call.args.yes("readingChoices") == true) ko("choices" to
                a.list("connections").filter { it.str("adapter") != "local" }.map { ko("kind" to "account", "key" to it.str("handle"), "label" to it.str("name")) } +
                spacesOf(call.server, a).map { ko("kind" to "space", "key" to it.str("spaceId"), "label" to it.str("name")) }
                .map { c -> JsonObject(c + ko("chosen" to (agent["some"].let { it as? JsonObject }?.get(c.str("kind") + "s") as? JsonArray).orEmpty().contains(c["key"]))) }) else null)
    }
    tools["chief_run_list"] = { call ->
        val a = call.account
        val agent = agentOf(a, call.need("agent"))
        val runs = a.list("runs").filter { it.str("agentId") == agent.str("id") }.reversed()
        val from = call.string("cursor")?.toIntOrNull() ?: 0
        val limit = call.args.num("limit")?.toInt() ?: 20
        ko("runs" to runs.drop(from).take(limit), "next" to (from + limit).takeIf { it < runs.size }?.toString())
    }
    tools["chief_agent_edit"] = { call ->
        val a = call.account
        val agent = agentOf(a, call.need("agent"))
        if (call.args.num("expectedRevision") != agent.num("revision")) throw Refusal(409, "conflict", "Someone changed this agent meanwhile.", "revision_changed")
        val changes = mutableMapOf<String, Any?>()
        val edited = agents(a).change(agent) {
            call.string("purpose")?.let { this["purpose"] = it; changes["purpose"] = true }
            if ("schedule" in call.args) { this["schedule"] = call.args["schedule"].str("words"); changes["cadence"] = true }
            call.args.yes("wakeByPeers")?.let { this["wakeByPeers"] = it; changes["wake_by_peers"] = true }
            (call.args["budget"] as? JsonObject)?.let { this["budgets"] = ko("configured" to it); changes["budgets"] = true }
            this["revision"] = agent.num("revision")!! + 1
        }
        ko("changes" to changes, "revision" to edited.num("revision"), "cadence" to edited.str("schedule")?.let { ko("words" to it) })
    }
    // Its instructions: a SKILL.md the real server writes from its job when the agent is made, kept with a version.
    tools["chief_agent_skill_show"] = { call -> skillOf(agentOf(call.account, call.need("agent"))) }
    tools["chief_agent_skill_set"] = { call ->
        val a = call.account
        val agent = agentOf(a, call.need("agent"))
        val now = skillOf(agent)
        if (call.args.num("baseVersion").let { it != null && it != now.num("version") })
            throw Refusal(409, "conflict", "Its instructions changed meanwhile.", "mutation_conflict")
        if (call.args["files"] == now["files"]) ko("version" to now.num("version"), "unchanged" to true)
        else ko("version" to agents(a).change(agent) { this["skill"] = ko("version" to now.num("version")!! + 1, "files" to call.args["files"]) }["skill"].num("version"))
    }
    // A made agent's setup (schedule and engine, authority): a change at the setup's revision, which it moves on.
    tools["chief_agent_setup"] = { call ->
        val a = call.account
        val agent = agentOf(a, call.need("agent"))
        val managed = agent["managed"] as? JsonObject ?: throw Refusal(400, "invalid_input", "Chief doesn't manage ${agent.str("name")}.")
        val revision = managed["setup"].num("revision")!!
        if (call.args.num("expectedRevision") != revision) throw Refusal(409, "conflict", "Someone changed its setup meanwhile.", "revision_changed")
        val advanced = call.args["advanced"] as? JsonObject
        val edited = agents(a).change(agent) {
            if ("cadence" in call.args) this["schedule"] = call.args["cadence"].str("words")
            if (advanced != null && "harness" in advanced) this["profile"] = advanced.str("harness")?.let { h ->
                ko("spec" to ko("lead" to listOfNotNull(h, advanced.str("model")).joinToString(":"))) }
            this["managed"] = JsonObject(managed + call.args.filterKeys { it == "capCeiling" } +
                ko("setup" to ko("revision" to revision + 1)))
        }
        ko("agent" to ko("id" to edited.str("id"), "slug" to edited.str("slug")), "managed" to edited["managed"])
    }
    tools["chief_run_show"] = { call ->
        val run = call.account.list("runs").firstOrNull { it.str("id") == call.need("runId") }
            ?: throw Refusal(404, "not_found", "There is no such run.")
        // What she told it while it ran shows in its live log, with what it did (its effects).
        ko("run" to run, "effects" to (run["effects"] as? JsonArray).orEmpty(),
            "live" to ko("events" to (run["told"] as? JsonArray).orEmpty().map { ko("kind" to "activity", "text" to it) }))
    }
    tools["chief_run_cancel"] = { call ->
        val runs = call.account.list("runs")
        val run = runs.firstOrNull { it.str("id") == call.need("runId") } ?: throw Refusal(404, "not_found", "There is no such run.")
        if (run.str("state") != "running") throw Refusal(409, "conflict", "That run had already ended.")
        ko("cycle" to runs.change(run) { this["state"] = "cancelled"; this["status"] = "cancelled"; this["settledAt"] = now(); this["closedReason"] = call.string("why") })
    }
    // Words for an agent: its running run reads them between steps; with none running they wait for delivery to its
    // next run (chief_delivery_health shows them, chief_message_handle drops one). A repeated key sends nothing again.
    tools["chief_tell"] = { call ->
        val a = call.account
        val tells = a.list("tells")
        tells.firstOrNull { it.str("key") == call.need("idempotencyKey") }?.get("reply") ?: run {
            val agent = agentOf(a, call.need("to"))
            val text = call.need("text")
            val run = running(a, agent)
            val reply = if (run != null) {
                a.list("runs").change(run) { this["told"] = (run["told"] as? JsonArray).orEmpty() + JsonPrimitive(text) }
                ko("delivery" to "delivered_to_live_cycle", "runId" to run.str("id"))
            } else {
                val id = uuid()
                a.list("deliveries") += ko("messageId" to id, "agentId" to agent.str("id"), "words" to "To ${agent.str("name")}: $text", "text" to text, "at" to now())
                ko("delivery" to "queued", "messageId" to id)
            }
            tells += ko("key" to call.need("idempotencyKey"), "reply" to reply)
            reply
        }
    }
    tools["chief_effect_undo"] = { call ->
        val runs = call.account.list("runs")
        val id = call.need("effectId")
        val run = runs.firstOrNull { r -> (r["effects"] as? JsonArray).orEmpty().any { it.str("effectId") == id } }
            ?: throw Refusal(404, "not_found", "There is no such effect.")
        val effect = (run["effects"] as JsonArray).first { it.str("effectId") == id }
        if (effect.str("undoneAt") != null) ko("reversed" to false, "note" to "That was undone already.")
        else {
            runs.change(run) { this["effects"] = (run["effects"] as JsonArray).map { if (it.str("effectId") == id) JsonObject(it as JsonObject + ko("undoneAt" to now())) else it } }
            ko("reversed" to true, "note" to effect.str("summary"))
        }
    }
    // The person's spaces and whether [agent] is in each, at the level the Spaces place keeps for it (chief_space_agent_set);
    // Your Chief is "here" in each until changed, another agent nowhere until added.
    tools["chief_agent_spaces"] = { call ->
        val a = call.account
        val ref = call.need("agent").let { if (it == "chief") it else agentOf(a, it).str("id")!! }
        val levels = spacesState(server).levels
        (call.args["add"] as? JsonArray).orEmpty().forEach { levels["${(it as JsonPrimitive).content}:${a.id}:$ref"] = "here" }
        (call.args["remove"] as? JsonArray).orEmpty().forEach { levels["${(it as JsonPrimitive).content}:${a.id}:$ref"] = "off" }
        ko("spaces" to spacesOf(server, a).map { s ->
            val level = levels["${s.str("spaceId")}:${a.id}:$ref"] ?: if (ref == "chief") "here" else "off"
            ko("spaceId" to s.str("spaceId"), "name" to s.str("name"), "people" to s.num("people"), "here" to (level != "off"),
                "level" to level, "levelName" to levelNames[level])
        })
    }
    tools["chief_agent_conversation"] = { call ->
        val a = call.account
        val agent = agentOf(a, call.need("agent"))
        val list = a.list("conversations")
        val made = synchronized(list) {
            list.firstOrNull { it.str("agentId") == agent.str("id") } ?: ko("id" to uuid(), "kind" to "own", "title" to agent.str("name"),
                "agentId" to agent.str("id"), "agentSlug" to agent.str("slug"), "createdAt" to now(), "updatedAt" to now()).also { list += it }
        }
        ko("conversation" to ko("id" to made.str("id"), "title" to made.str("title")))
    }
    // -- what it reads of the person's memory, and its own memory files ------------------------------------------
    // For the driver's `as`: an agent (who: its name or @slug) writes one of its memory files on her computer.
    server.others["writes-file"] = { p -> agentWrote(p.me, agentNamed(p.me, p.who), p.words[0], p.words.drop(1).joinToString(" ")).let { "${p.who} wrote ${it.str("name")}" } }
    tools["chief_agent_reading"] = { call ->
        val a = call.account
        val agent = agentOf(a, call.need("agent"))
        val read = call.need("read")
        ko("reading" to reading(agents(a).change(agent) {
            this["reading"] = read
            this["some"] = if (read == "some") JsonObject(call.args.filterKeys { it in setOf("accounts", "spaces", "sources", "folders") }) else null
        }))
    }
    tools["chief_agent_state"] = { call ->
        val a = call.account
        val agent = agentOf(a, call.need("agent"))
        val file = files(a, agent).firstOrNull { it.str("name") == call.need("name") } ?: throw Refusal(404, "not_found", "It keeps no ${call.args["name"]}.")
        val now = call.string("text")?.let { text ->
            if (call.args.num("expectedRevision") != file.num("version")) throw Refusal(409, "conflict", "It changed meanwhile.")
            a.list("agentFiles").change(file) { this["text"] = text; this["version"] = file.num("version")!! + 1; this["updatedAt"] = now() }
        } ?: file
        ko("name" to now.str("name"), "text" to now.str("text"), "revision" to now.num("version"))
    }
    tools["chief_agent_feedback"] = { call ->
        val a = call.account
        val agent = agentOf(a, call.need("agent"))
        val said = a.list("agentFeedback").filter { it.str("agentId") == agent.str("id") }
        when (call.string("operation")) {
            "list" -> ko("feedback" to said.filter { it.str("state") != "withdrawn" }.reversed(), "hasMore" to false)
            // The real server has the agent answer each piece of feedback with a lesson in its words; the stand-in's agent
            // takes the words as they were said. Its facts are the notes it kept (agentNoted), until forgotten.
            "learned" -> ko("lessons" to said.filter { it.str("state") != "withdrawn" }.map { f ->
                ko("feedbackId" to f.str("id"), "revision" to f.num("revision"), "currentRevision" to f.num("revision"), "feedbackState" to "active",
                    "feedback" to f.str("body"), "lesson" to f.str("body"), "answeredAt" to f.str("at"))
            }, "facts" to ko("memoryAvailable" to true, "items" to a.list("notes").filter { it.str("agentId") == agent.str("id") && it.str("withdrawn") == null }
                .map { ko("handle" to it.str("handle"), "text" to it.str("text"), "by" to "agent", "at" to it.str("at")) }))
            // The real server has the agent answer feedback later with a lesson; the stand-in only keeps what was said.
            "give" -> ko("feedback" to ko("id" to uuid(), "agentId" to agent.str("id"), "revision" to 1, "state" to "open",
                "body" to call.need("text"), "at" to now(), "context" to call.string("runId")?.let { ko("cycleId" to it) }).also { a.list("agentFeedback") += it })
            "revise", "withdraw" -> {
                val old = said.firstOrNull { it.str("id") == call.need("feedbackId") } ?: throw Refusal(404, "not_found", "That feedback is gone.")
                ko("feedback" to a.list("agentFeedback").change(old) {
                    this["revision"] = old.num("revision")!! + 1
                    if (call.string("operation") == "withdraw") this["state"] = "withdrawn" else this["body"] = call.need("text")
                })
            }
            else -> throw Refusal(400, "invalid_input", "No such operation.")
        }
    }

    // Activity: the events, newest first, a page at a time ("before" an event's id pages back, "cursor" says where
    // the next page starts); or, following, the ones "after" an id, oldest first, waiting up to waitMs for one to come.
    // Events are named "e:<id>"; "latest" is the newest one's, where following starts.
    tools.putIfAbsent("chief_stream_list") { call ->
        val limit = call.args.num("limit")?.toInt()?.coerceIn(1, 100) ?: 50
        fun named(e: JsonElement) = e.str("id")!!.let { if (it.startsWith("e:")) it else "e:$it" }
        fun wanted(e: JsonObject) = listOf("capId" to "cap", "keyId" to "key", "agentId" to "agent", "personId" to "person", "spaceId" to "space")
            .all { (arg, part) -> call.string(arg) == null || e[part].str("id") == call.string(arg) } &&
            (call.string("kind") == null || e.str("kind") == call.string("kind"))
        fun shown(e: JsonObject) = JsonObject(e + ("id" to JsonPrimitive(named(e))))
        val all = call.account.list("events")
        val after = call.string("after")
        if (after != null) {
            val until = System.currentTimeMillis() + (call.args.num("waitMs") ?: 0).coerceIn(0, 15_000)
            while (true) {
                val at = all.indexOfFirst { named(it) == after }
                if (at < 0 && all.isNotEmpty()) throw Refusal(409, "conflict", "That place in Activity is gone.", "snapshot_required")
                val newer = all.drop(at + 1).filter(::wanted).take(limit)
                if (newer.isNotEmpty() || System.currentTimeMillis() >= until) {
                    return@putIfAbsent ko("events" to newer.map(::shown), "cursor" to (newer.lastOrNull()?.let(::named) ?: after))
                }
                Thread.sleep(200)
            }
        }
        val before = call.string("before")?.let { b -> all.indexOfFirst { named(it) == b }.takeIf { it >= 0 } ?: throw Refusal(400, "invalid_input", "That place in Activity is gone.") }
        val older = all.take(before ?: all.size).filter(::wanted)
        val page = older.takeLast(limit).reversed()
        ko("events" to page.map(::shown), "cursor" to page.lastOrNull()?.takeIf { older.size > limit }?.let(::named),
            "latest" to all.lastOrNull()?.let(::named))
    }
}
