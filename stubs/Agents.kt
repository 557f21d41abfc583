// Part of the stand-in Chief server (see StandInServer.kt): what it answers for agents, computers and runs (jobs AG).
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
private class Fleet { @Volatile var pausedAll = false; @Volatile var pausedUntil: String? = null }
private val fleets = java.util.Collections.synchronizedMap(java.util.WeakHashMap<Account, Fleet>())
private fun fleet(a: Account) = fleets.getOrPut(a) { Fleet() }

private fun agents(a: Account) = a.list("agents")
private fun live(a: Account) = agents(a).filter { it.str("revokedAt") == null }

/** The agent [ref] names (its id, slug or @slug), else a refusal. */
private fun agentOf(a: Account, ref: String): JsonObject = ref.removePrefix("@").lowercase().let { key ->
    live(a).firstOrNull { it.str("id") == key || it.str("slug") == key }
} ?: throw Refusal(404, "not_found", "There is no agent $ref.")

/** Adds a standing agent to [account] as applying a draft does, and gives its record. */
fun addAgent(account: Account, name: String, job: String, cadence: String? = null): JsonObject {
    val slug = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "agent" }
        .let { base -> generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { s -> agents(account).none { a -> a.str("slug") == s } } }
    return ko("id" to uuid(), "kind" to "standing", "name" to name, "slug" to slug, "status" to "active", "purpose" to job,
        "schedule" to cadence, "revision" to 1, "createdAt" to now()).also { agents(account) += it }
}

/** An app or agent of the person's own (kind "harness") with its [grant], as connecting or allowing one makes it. */
private fun connected(a: Account, name: String, grant: JsonObject): JsonObject = ko("id" to uuid(), "kind" to "harness", "name" to name,
    "slug" to name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-'), "status" to "active", "grant" to grant,
    "revision" to 1, "createdAt" to now()).also { agents(a) += it }

/** An agent's row on the Agents page (AgentRowView). */
private fun jobRow(a: Account, agent: JsonObject): JsonObject {
    val paused = agent.str("status") == "paused"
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
private val DETAIL = setOf("revision", "wakeByPeers")

/** Records a run of [agent] (kind "run" events too), and gives it. The stand-in runs nothing: a run shows running
 *  until someone opens it (chief_run_show), and done from then, as if the computer had finished it meanwhile. */
private fun startRun(a: Account, agent: JsonObject, trigger: String): JsonObject {
    val run = ko("id" to uuid(), "seq" to a.list("runs").count { it.str("agentId") == agent.str("id") } + 1,
        "agentId" to agent.str("id"), "agent" to "@${agent.str("slug")}", "state" to "running",
        "trigger" to trigger, "startedAt" to now())
    a.list("runs") += run
    event(a, agent, "run.started", "started")
    return run
}

/** [run] as it stands once someone looks at it: done, if it was running. */
private fun runSeen(a: Account, run: JsonObject): JsonObject {
    if (run.str("state") != "running") return run
    agents(a).firstOrNull { it.str("id") == run.str("agentId") }?.let { event(a, it, "run.finished", "done") }
    return a.list("runs").change(run) { this["state"] = "done"; this["status"] = "done"; this["settledAt"] = now(); this["summary"] = "Done." }
}

/** Adds what chief_stream_list shows. */
private fun event(a: Account, agent: JsonObject, what: String, outcome: String) {
    a.list("events") += ko("id" to uuid(), "at" to now(), "kind" to "run", "what" to what, "outcome" to outcome,
        "agent" to ko("id" to agent.str("id"), "name" to agent.str("name")))
}

// -- drafts (AG6, AG7) ------------------------------------------------------------------------------------------------

private val DAILY = ko("rrule" to "FREQ=DAILY;BYHOUR=8;BYMINUTE=0", "tz_mode" to "owner", "words" to "Every day at 08:00")
private val WEEKDAYS = ko("rrule" to "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR;BYHOUR=8;BYMINUTE=0", "tz_mode" to "owner", "words" to "Mon, Tue, Wed, Thu, Fri at 08:00")

/** A draft from the person's words, as the real server's model would make it: a name from the words' main clause,
 *  the words as its job, a schedule when the words ask for one. */
private fun newDraft(a: Account, org: String, words: String, fields: JsonObject?): JsonObject {
    val clause = words.split(Regex("[.,;:\n]")).maxBy { it.trim().length }.trim()
    val name = clause.split(Regex("\\s+")).take(4).joinToString(" ").replaceFirstChar { it.uppercase() }.take(80)
    val lower = words.lowercase()
    val cadence = when { "weekday" in lower -> WEEKDAYS; "every" in lower || "daily" in lower -> DAILY; else -> null }
    val all = ko("name" to name, "job" to words, "cadence" to cadence, "caps" to emptyList<Any>()) + (fields ?: JsonObject(emptyMap()))
    return ko("id" to uuid(), "version" to 1, "org" to org, "fields" to all).also { a.list("agentDrafts") += it }
}

private fun draftOf(a: Account, call: ToolCall): JsonObject {
    val draft = a.list("agentDrafts").firstOrNull { it.str("id") == call.need("draftId") }
        ?: throw Refusal(404, "not_found", "That draft is gone.")
    val version = call.args.num("version")
    if (version != null && version != draft.num("version")) throw Refusal(409, "conflict", "The review changed.", "review_changed")
    return draft
}

private fun hash(draft: JsonObject) = java.security.MessageDigest.getInstance("SHA-256")
    .digest("${draft.str("id")}/${draft.num("version")}".toByteArray()).joinToString("") { "%02x".format(it) }

/** The draft as the review reads it (AgentSetupReview.read). */
private fun review(draft: JsonObject): JsonObject {
    val f = draft["fields"] as JsonObject
    val name = f.str("name")!!; val job = f.str("job")!!
    val cadence = f["cadence"].str("words") ?: "When asked"
    val section = { part: String, title: String, text: String -> ko("part" to part, "title" to title, "text" to text) }
    return ko("draft" to ko("id" to draft.str("id"), "version" to draft.num("version"), "reviewHash" to hash(draft),
        "status" to "ready", "ready" to true, "fields" to f, "needs" to emptyList<Any>(), "caps" to emptyList<Any>(),
        "agentName" to name, "worksFor" to ko("orgId" to draft.str("org")),
        "sections" to listOf(section("org", "Works for", "Just you"), section("job", "Job", job), section("caps", "Capabilities", "None yet"),
            section("accounts", "Accounts", "None"), section("cadence", "When it runs", cadence), section("advanced", "Advanced", "Chief's defaults"),
            section("computerAccess", "Computer access", "Restricted"), section("spaces", "Spaces", "None"), section("names", "Name", name)),
        "card" to ko("name" to name, "job" to job, "when" to cadence, "uses" to "Nothing of yours yet", "where" to "Chief in the cloud",
            "authority" to ko("ceiling" to "ask", "title" to "Asks first", "asks" to "It asks you before it acts for you."))))
}

internal fun registerAgents(server: StandInServer) {
    val tools = server.tools

    // -- AG1: the Agents page -------------------------------------------------------------------------------------
    tools["chief_agent_list"] = { call ->
        val a = call.account
        val pausedAll = fleet(a).pausedAll
        ko("agents" to live(a).map { summary(a, it) }, "pausedAll" to pausedAll,
            "overview" to ko("schema" to "chief-agents-page/v1", "pausedAll" to pausedAll,
                "jobs" to live(a).filter { it.str("kind") == "standing" }.map { jobRow(a, it) }, "computers" to a.list("computers"),
                "apps" to live(a).filter { it.str("kind") == "harness" }.map { jobRow(a, it) }))
    }
    tools["chief_machine_list"] = { call ->
        val f = fleet(call.account)
        ko("machines" to call.account.list("computers").map { ko("deviceId" to it.str("deviceId"), "name" to it.str("name"), "online" to true) },
            "paused" to f.pausedAll, "pausedUntil" to f.pausedUntil)
    }
    tools["chief_conversation_settings"] = { _ -> ko("settings" to ko("follow" to false)) }
    tools["chief_agent_systems"] = { call -> ko("keys" to call.account.list("agentSystems")) }
    // -- AG2-AG5: pause, run now, remove, rename, face --------------------------------------------------------------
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
    tools["chief_agent_revoke"] = { call ->
        val a = call.account
        agents(a).change(agentOf(a, call.need("agent"))) { this["revokedAt"] = now(); this["status"] = "revoked" }
        ko("revokedAt" to now(), "grants" to 0, "revokedCaps" to 0)
    }
    tools["chief_agent_rename"] = { call ->
        val a = call.account
        ko("agent" to summary(a, agents(a).change(agentOf(a, call.need("agent"))) { this["name"] = call.need("name") }))
    }
    tools["chief_agent_face"] = { call ->
        val a = call.account
        ko("agent" to summary(a, agents(a).change(agentOf(a, call.need("agent"))) { this["face"] = call.string("face") }))
    }

    // -- AG6, AG7: a new agent from plain words, its review and turning it on ---------------------------------------
    tools["chief_agent_draft"] = { call ->
        val a = call.account
        when (call.need("action")) {
            "create" -> review(newDraft(a, call.need("org"), call.need("words"), call.args["fields"] as? JsonObject))
            "ask", "read" -> review(draftOf(a, call))
            "update" -> {
                val draft = draftOf(a, call)
                review(a.list("agentDrafts").change(draft) {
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
        val agent = addAgent(a, f.str("name")!!, f.str("job")!!, f["cadence"].str("words"))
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

    // -- AG8: what may be added (no computers of the person's run here, so no harness or session rows) ---------------
    tools["chief_agent_add_choices"] = { call ->
        val spaces = spacesOf(server, call.account)
        ko("groups" to emptyList<Any>(), "spaces" to spaces.map { ko("spaceId" to it.str("spaceId"), "name" to it.str("name")) },
            "space" to call.string("spaceId")?.let { id -> ko("spaceId" to id, "name" to spaces.firstOrNull { it.str("spaceId") == id }.str("name")) })
    }

    // -- AG9, AG11: what waits to be let in. A computer or app signs in from elsewhere; none do here, so the rows are
    // what the account holds under "agentsWaiting" for that kind.
    tools["chief_agent_waiting"] = { call ->
        ko("rows" to call.account.list("agentsWaiting").filter { it.str("for") == call.need("for") })
    }

    // -- AG9, AG10, AG16: an app or agent of the person's own, its grant. It signs in from its own machine with the code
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
    tools["chief_grant_set"] = { call ->
        val a = call.account
        val agent = agentOf(a, call.need("agentId"))
        val grant = agents(a).change(agent) {
            this["grant"] = JsonObject((agent["grant"] as? JsonObject).orEmpty() + call.args.filterKeys { it == "keys" || it == "approvalMode" })
        }["grant"]
        ko("grant" to grant)
    }

    // -- AG18: agent settings. Chief's own defaults until the person changes them; a patch replaces the leaves it names.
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
        JsonObject(settings + ko("schema" to "chief-collaboration-settings/v2", "owner_id" to a.id, "enabled" to true,
            "route_inventory" to ko("schema" to "chief-collaboration-route-inventory/v2", "routes" to emptyList<Any>(),
                "coverage" to ko("complete" to true))))
    }
    // No message of an agent waits for delivery here: agents run on the person's computers.
    tools["chief_delivery_health"] = { _ -> ko("plain" to ko("total" to 0, "items" to emptyList<Any>())) }

    // -- AG26: synced folders. Folders are kept on the person's computers; none sync here, so the list is what the
    // account holds under "sources".
    tools["chief_source_list"] = { call -> ko("sources" to call.account.list("sources")) }

    // -- AG19: session history and agents' messages. Sessions live on the person's computers; none run here, so
    // the directory is empty, and messages are what the account holds under "agentMessages".
    tools["chief_session_list"] = { call ->
        ko("schema" to "chief-session-directory/v1", "schemaVersion" to 1, "sessions" to emptyList<Any>(),
            "read" to ko("matched" to 0), "scope" to ko("view" to (call.string("view") ?: "history")))
    }
    tools["chief_inbox_list"] = { call ->
        val limit = call.args.num("limit")?.toInt() ?: 50
        ko("messages" to call.account.list("agentMessages").filter { m -> call.string("sessionId").let { it == null || m.str("sessionId") == it } }.take(limit))
    }

    // -- AG21: one agent's page ---------------------------------------------------------------------------------------
    tools["chief_agent_show"] = { call ->
        val a = call.account
        val agent = agentOf(a, call.need("agent"))
        val runs = a.list("runs").filter { it.str("agentId") == agent.str("id") }.reversed()
        val live = runs.firstOrNull { it.str("state") == "running" }
        ko("agent" to JsonObject(agent.filterKeys { it in SUMMARY || it in DETAIL } + ko(
            "cadence" to agent.str("schedule")?.let { ko("words" to it) }, "liveCycle" to live)),
            "runs" to runs.take(5))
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
            this["revision"] = agent.num("revision")!! + 1
        }
        ko("changes" to changes, "revision" to edited.num("revision"), "cadence" to edited.str("schedule")?.let { ko("words" to it) })
    }
    tools["chief_run_show"] = { call ->
        val run = call.account.list("runs").firstOrNull { it.str("id") == call.need("runId") }
            ?: throw Refusal(404, "not_found", "There is no such run.")
        ko("run" to runSeen(call.account, run))
    }
    tools["chief_run_cancel"] = { call ->
        val runs = call.account.list("runs")
        val run = runs.firstOrNull { it.str("id") == call.need("runId") } ?: throw Refusal(404, "not_found", "There is no such run.")
        ko("cycle" to runs.change(run) { this["state"] = "cancelled"; this["status"] = "cancelled"; this["settledAt"] = now() })
    }
    tools["chief_agent_spaces"] = { call ->
        val a = call.account
        val agent = agentOf(a, call.need("agent"))
        val here = (agent["spaces"] as? JsonArray).orEmpty().map { it.str("spaceId")!! }.toMutableSet()
        here += (call.args["add"] as? JsonArray).orEmpty().map { (it as JsonPrimitive).content }
        here -= (call.args["remove"] as? JsonArray).orEmpty().map { (it as JsonPrimitive).content }.toSet()
        agents(a).change(agent) { this["spaces"] = here.map { ko("spaceId" to it, "level" to "here") } }
        ko("spaces" to spacesOf(server, a).map { s -> ko("spaceId" to s.str("spaceId"), "name" to s.str("name"),
            "people" to s.num("people"), "here" to (s.str("spaceId") in here)) })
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
    tools["chief_agent_feedback"] = { call ->
        val a = call.account
        val agent = agentOf(a, call.need("agent"))
        val said = a.list("agentFeedback").filter { it.str("agentId") == agent.str("id") }
        when (call.string("operation")) {
            "list" -> ko("feedback" to said.filter { it.str("state") != "withdrawn" }.reversed(), "hasMore" to false)
            "learned" -> ko("lessons" to emptyList<Any>(), "facts" to ko("memoryAvailable" to true, "items" to emptyList<Any>()))
            // The real server has the agent answer feedback later with a lesson; the stand-in only keeps what was said.
            "give" -> ko("feedback" to ko("id" to uuid(), "agentId" to agent.str("id"), "revision" to 1, "state" to "open",
                "body" to call.need("text"), "context" to call.string("runId")?.let { ko("cycleId" to it) }).also { a.list("agentFeedback") += it })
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

    // The Activity place may answer this too (then its answer wins): the newest events of [kind] or [agentId].
    tools.putIfAbsent("chief_stream_list") { call ->
        val limit = call.args.num("limit")?.toInt() ?: 50
        val events = call.account.list("events").filter { e ->
            (call.string("kind") == null || e.str("kind") == call.string("kind")) &&
                (call.string("agentId") == null || (e["agent"]).str("id") == call.string("agentId"))
        }
        ko("events" to events.reversed().take(limit))
    }
}
