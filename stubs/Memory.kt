// Part of the stand-in Chief server (see StandInServer.kt): what it answers for memory, projects, the world and filing (jobs ME, WO1-WO2).
// What Chief remembers is kept per account: notes a person told it (`notes`, o/ handles), originals it read from a
// connection (`originals`, a/ handles; the real server reads them from mail and files, a test puts them here with
// [readOriginal]) and the people it met (`people`, put by [metPerson]). Recall and search match words, nothing cleverer.
package stubs

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
private fun MutableList<JsonObject>.put(old: JsonObject, vararg change: Pair<String, Any?>): JsonObject =
    JsonObject(old + o(*change)).also { synchronized(this) { this[indexOf(old)] = it } }

/** An original Chief read from a connection's [source] (e.g. "gmail"). */
fun readOriginal(account: Account, source: String, title: String, text: String): String =
    "a/" + UUID.randomUUID().toString().also {
        account.list("originals") += o("handle" to "a/$it", "source" to source, "title" to title, "text" to text, "at" to Instant.now().toString())
    }

/** Someone Chief met in what it read. */
fun metPerson(account: Account, name: String, address: String): String =
    UUID.randomUUID().toString().also { account.list("people") += o("id" to it, "name" to name, "addresses" to listOf(address), "state" to "new") }

private fun notes(a: Account) = a.list("notes").filter { it.s("withdrawn") == null }
private fun words(q: String) = q.lowercase().split(Regex("\\W+")).filter { it.length > 1 }
private fun matches(text: String?, q: String) = words(q).any { text.orEmpty().lowercase().contains(it) }
private fun passage(n: JsonObject) = o("handle" to n.s("handle"), "text" to n.s("text"),
    "provenance" to o("kind" to "observation", "author" to "user", "at" to n.s("at"), "source" to "notes"))

internal fun registerMemory(server: StandInServer) {
    val tools = server.tools
    tools["chief_remember"] = { call ->
        val notes = call.account.list("notes")
        val key = call.need("idempotencyKey")
        val same = notes.firstOrNull { it.s("key") == key }
        val note = same ?: o("handle" to "o/" + UUID.randomUUID(), "text" to call.need("text"), "key" to key,
            "supersedes" to call.string("supersedes"), "at" to Instant.now().toString()).also { notes += it }
        o("observation" to o("handle" to note.s("handle")), "duplicate" to (same != null))
    }
    tools["chief_recall"] = { call ->
        val q = call.need("query")
        val corrected = call.account.list("notes").mapNotNull { it.s("supersedes") }.toSet()
        o("passages" to notes(call.account).filter { it.s("handle") !in corrected && matches(it.s("text"), q) }.reversed().map(::passage))
    }
    tools["chief_search"] = { call ->
        val q = call.need("query")
        o("results" to call.account.list("originals").filter { matches(it.s("text") + " " + it.s("title"), q) }.map {
            o("artifactId" to it.s("handle")!!.removePrefix("a/"), "excerpts" to listOf(o("text" to it.s("text"))),
                "sourceEnvelope" to o("source" to o("sourceType" to it.s("source"), "title" to it.s("title"), "sourceCreatedAt" to it.s("at"))))
        })
    }
    tools["chief_show"] = { call ->
        val handle = call.need("handle")
        val note = (call.account.list("notes") + call.account.list("originals")).firstOrNull { it.s("handle") == handle.substringBefore('@') }
            ?.takeIf { it.s("withdrawn") == null } ?: throw Refusal(404, "not_found", "Chief keeps nothing under $handle.")
        o("handle" to handle, "text" to note.s("text"), "totalChars" to note.s("text")!!.length,
            "provenance" to o("kind" to if (handle.startsWith("o/")) "observation" else "original", "author" to "user".takeIf { handle.startsWith("o/") },
                "at" to note.s("at"), "source" to (note.s("source") ?: "notes")),
            "artifact" to note.s("title")?.let { o("title" to it, "sourceType" to note.s("source")) })
    }
    tools["chief_forget"] = { call ->
        val handle = call.need("handle")
        val notes = call.account.list("notes")
        val note = notes.firstOrNull { it.s("handle") == handle } ?: throw Refusal(404, "not_found", "Chief keeps nothing under $handle.")
        val again = note.s("withdrawn") != null
        if (!again) notes.put(note, "withdrawn" to (call.string("why") ?: "forgotten"))
        o("withdrawn" to true, "duplicate" to again, "target" to handle)
    }
    tools["chief_coverage"] = { call ->
        val bySource = (call.account.list("originals") + notes(call.account)).groupBy { it.s("source") ?: "notes" }
        o("sources" to bySource.map { (source, list) -> o("source" to source, "key" to source, "originals" to list.size, "through" to list.last().s("at")) })
    }
    tools["chief_first_read"] = { call ->
        val bySource = call.account.list("originals").groupBy { it.s("source")!! }
        o("read" to bySource.map { (source, list) -> o("source" to source, "originals" to list.size, "firstAt" to list.first().s("at"), "lastAt" to list.last().s("at")) })
    }
    tools["chief_person_list"] = { call ->
        val state = call.string("state")
        o("people" to call.account.list("people").filter { state == null || it.s("state") == state })
    }
    tools["chief_person_review"] = { call ->
        val people = call.account.list("people")
        val person = people.firstOrNull { it.s("id") == call.need("personId") } ?: throw Refusal(404, "not_found", "Chief knows no such person.")
        val state = when (call.need("action")) { "close" -> "close"; "remove" -> "removed"; else -> "known" }
        o("person" to people.put(person, "state" to state))
    }
    tools["chief_person_evidence"] = { call ->
        val person = call.account.list("people").firstOrNull { it.s("id") == call.need("personId") } ?: throw Refusal(404, "not_found", "Chief knows no such person.")
        o("passages" to call.account.list("originals").filter { matches(it.s("text"), person.s("name")!!) }.map {
            o("handle" to it.s("handle"), "text" to it.s("text"), "title" to it.s("title"), "source" to it.s("source"))
        })
    }
    tools["chief_source_browse"] = { call ->
        val source = call.string("source")
        o("entries" to call.account.list("originals").filter { source == null || it.s("source") == source }.reversed().map {
            o("handle" to it.s("handle"), "title" to it.s("title"), "sourceType" to it.s("source"), "at" to it.s("at"))
        })
    }
    // Projects a person added or Chief tracks; the real server also finds them in what it reads, the stand-in doesn't.
    tools["chief_project_list"] = { call ->
        val state = call.string("state")
        o("projects" to call.account.list("projects").filter { state == null || it.s("state") == state })
    }
    tools["chief_project_review"] = { call ->
        val projects = call.account.list("projects")
        val project = when (call.need("action")) {
            "add" -> projects.firstOrNull { it.s("key") == call.need("idempotencyKey") }
                ?: o("id" to call.need("name").lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "project" },
                    "name" to call.need("name"), "state" to "tracked", "added" to true, "key" to call.need("idempotencyKey")).also { projects += it }
            else -> {
                val old = projects.firstOrNull { it.s("id") == call.need("projectId") } ?: throw Refusal(404, "not_found", "No such project.")
                when (call.need("action")) {
                    "rename" -> projects.put(old, "currentName" to call.need("name"))
                    "reject" -> projects.put(old, "state" to "rejected")
                    else -> projects.put(old, "state" to "tracked")
                }
            }
        }
        o("project" to project)
    }
    // The stand-in reads no sessions, so it files none, suggests nothing and draws no takeaways from them.
    tools["chief_project_sessions"] = { call ->
        if (call.string("projectId") != null) o("sessions" to emptyList<JsonElement>())
        else o("projects" to call.account.list("projects").map { o("key" to it.s("id"), "sessions" to 0) })
    }
    tools["chief_project_takeaways"] = { call ->
        if (call.string("projectId") != null) o("lines" to emptyList<JsonElement>())
        else o("projects" to call.account.list("projects").map { o("key" to it.s("id"), "lines" to 0) })
    }
    tools["chief_unfiled_sessions"] = { _ -> o("sessions" to emptyList<JsonElement>()) }
    tools["chief_project_suggestions"] = { _ -> o("suggestions" to emptyList<JsonElement>()) }
    tools["chief_collaborator_suggestions"] = { _ -> o("suggestions" to emptyList<JsonElement>(), "caption" to "People you work with") }
    tools["chief_folders_note"] = { call ->
        val notes = call.account.list("foldersNote")
        if ("note" in call.args) { notes.clear(); call.string("note")?.let { notes += o("note" to it) } }
        o("note" to (notes.firstOrNull()?.get("note") ?: kotlinx.serialization.json.JsonNull))
    }
    // The card about the person: the real server writes Chief's lines from what it read; the stand-in writes none, so a
    // card holds the lines the person added (version 1 is the empty card, each change a new version).
    tools["chief_about_you"] = { call ->
        val lines = call.account.list("cardLines")
        val seen = call.account.list("cardSeen").lastOrNull()
        val seenIds = seen?.get("lineIds")?.let { it as? kotlinx.serialization.json.JsonArray }?.map { (it as JsonPrimitive).content }.orEmpty()
        o("card" to o("version" to 1 + lines.size, "writtenAt" to (lines.lastOrNull()?.s("at") ?: Instant.now().toString()),
                "lines" to lines.map { o("lineId" to it.s("lineId"), "text" to it.s("text"), "yours" to true) }),
            "seen" to seen?.let { o("version" to it["version"], "seenAt" to it.s("at")) },
            "changes" to o("firstLook" to (seen == null), "added" to lines.map { it.s("lineId") }.filter { seen == null || it !in seenIds },
                "reworded" to emptyList<JsonElement>(), "dropped" to emptyList<JsonElement>()),
            "ownLines" to lines.size, "maxLines" to 20)
    }
    tools["chief_about_you_seen"] = { call ->
        val version = (call.args["version"] as JsonPrimitive).content.toInt()
        call.account.list("cardSeen") += o("version" to version, "at" to Instant.now().toString(),
            "lineIds" to call.account.list("cardLines").map { it.s("lineId") })
        o("seen" to o("version" to version))
    }
    tools["chief_takeaway_review"] = { call ->
        if (call.need("viewKey") != "card:self" || call.need("action") != "add") throw Refusal(400, "invalid_input", "The stand-in keeps only lines added to your card.")
        call.account.list("cardLines") += o("lineId" to UUID.randomUUID().toString(), "text" to call.need("text"), "at" to Instant.now().toString())
        o("recorded" to true, "applied" to o("status" to "applied"))
    }
    // The first day: a new account is offered the team invitation; inviting keeps the addresses (the real server mails
    // them). Its welcome (Google) and question card are left out: the stand-in connects no Google and asks nothing.
    tools["chief_first_session"] = { call ->
        val left = 20 - call.account.list("teamInvites").size
        o("empty" to o("title" to "Nothing here yet", "text" to "What needs you shows up here."),
            "invite" to o("title" to "Bring your team", "lead" to "Chief works best when your teammates are here too.",
                "placeholder" to "Their emails", "action" to "Send invites", "here" to "Here:", "onward" to "Later",
                "leftWords" to "$left invites left", "closed" to (left <= 0)))
    }
    tools["chief_team_invite"] = { call ->
        val emails = Regex("[^\\s,;<>]+@[^\\s,;<>]+").findAll(call.need("emails")).map { it.value }.toList()
        emails.forEach { call.account.list("teamInvites") += o("email" to it) }
        o("sent" to emails.size, "left" to 20 - call.account.list("teamInvites").size)
    }
    // Views are written by Chief's own runs on the real server; the stand-in runs none, so there are none to list.
    tools["chief_view_list"] = { _ -> o("views" to emptyList<JsonElement>()) }
}
