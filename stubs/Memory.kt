// Part of the stand-in Chief server (see StandInServer.kt): what it answers for memory, projects, the world and filing.
// What Chief remembers is kept per account: notes a person told it (`notes`, o/ handles), originals it read from a
// connection (`originals`, a/ handles; the real server reads them from mail and files, a test puts them here with
// [readOriginal]) and the people it met (`people`, put by [metPerson]). Recall and search match words, nothing cleverer.
package stubs

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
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
    UUID.randomUUID().toString().also { account.list("people") += o("id" to it, "name" to name, "contact" to address, "addresses" to listOf(address), "state" to "new") }

/** A project the person tracks, as chief_project_review{action:"add"} makes it; gives its id. */
fun trackedProject(account: Account, name: String): String =
    name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').also { account.list("projects") += o("id" to it, "name" to name, "state" to "tracked", "added" to true) }

/** A session a coding agent ran on the person's computer in [folder], as Chief reads it from there; gives its reading key. */
fun ranSession(account: Account, folder: String, prompt: String): String {
    val id = UUID.randomUUID().toString()
    val at = Instant.now().toString()
    return "claude/$id/${at.take(10)}".also {
        account.list("sessions") += o("readingKey" to it, "sessionId" to id, "harness" to "claude", "machine" to "laptop", "folder" to folder,
            "day" to at.take(10), "firstAt" to at, "lastAt" to at, "firstPrompt" to prompt, "turns" to 2, "reading" to o("status" to "read"), "lines" to 0)
    }
}

/** An account that signed in with Google: its first day offers to connect Google's mail and calendar. */
fun signedInWithGoogle(account: Account) { account.list("firstDay") += o("google" to true) }

private val firstQuestions = listOf(
    Triple("role", "What do you do most days?", listOf("build" to "I build software", "lead" to "I lead a team")),
    Triple("task", "What should Chief take off your hands first?", listOf("meeting" to "Prepare my next meeting", "mail" to "Sort my mail")))

private fun notes(a: Account) = a.list("notes").filter { it.s("withdrawn") == null }

/** A project's takeaways: the stand-in draws one from each session filed under it (what it was asked), as the person
 *  corrected or withdrew it (`takeawayReviews`). */
private fun takeaways(a: Account, project: String): List<JsonObject> =
    a.list("sessions").filter { (it["filing"] as? JsonObject)?.s("project") == project }.mapNotNull { session ->
        val id = UUID.nameUUIDFromBytes(session.s("readingKey")!!.toByteArray()).toString()
        val review = a.list("takeawayReviews").lastOrNull { it.s("lineId") == id }
        if (review?.s("action") == "withdraw") null
        else o("viewKey" to "takeaways:$project", "lineId" to id, "text" to (review?.s("text") ?: session.s("firstPrompt")),
            "corrected" to (review != null), "fromSessionOn" to session.s("day"), "correctedOn" to review?.s("at")?.take(10))
    }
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
    // Who a name means: the people Chief met by that name (or address), the first one's profile, and no card (the
    // stand-in writes none about people).
    tools["chief_who"] = { call ->
        val name = call.need("name").trim().lowercase()
        val found = call.account.list("people").filter { p -> p.s("state") != "removed" &&
            (p.s("name")!!.lowercase() == name || (p["addresses"] as JsonArray).any { (it as JsonPrimitive).content.lowercase() == name }) }
        o("candidates" to found.map { o("id" to it.s("id"), "kind" to "person", "label" to it.s("name"), "matchKind" to "exact") },
            "profile" to found.firstOrNull()?.let { p -> o("id" to p.s("id"), "userSummary" to "Someone Chief met in what it read.",
                "aliases" to (p["addresses"] as JsonArray).map { o("aliasValue" to it) },
                "mentionCounts" to o("distinctArtifacts" to call.account.list("originals").count { matches(it.s("text"), p.s("name")!!) })) })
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
    // Each change to a project is an observation: the project's head moves to it, and a change made from an older head
    // than the project's is refused.
    tools["chief_project_review"] = { call ->
        val projects = call.account.list("projects")
        val observation = UUID.randomUUID().toString()
        val project = when (call.need("action")) {
            "add" -> projects.firstOrNull { it.s("key") == call.need("idempotencyKey") }
                ?: o("id" to call.need("name").lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "project" },
                    "name" to call.need("name"), "state" to "tracked", "added" to true, "key" to call.need("idempotencyKey"),
                    "heads" to listOf(observation)).also { projects += it }
            else -> {
                val old = projects.firstOrNull { it.s("id") == call.need("projectId") } ?: throw Refusal(404, "not_found", "No such project.")
                val heads = (old["heads"] as? JsonArray).orEmpty().map { (it as JsonPrimitive).content }
                val expected = (call.args["expectedHeads"] as? JsonArray)?.map { (it as JsonPrimitive).content }
                if (expected != null && heads.isNotEmpty() && expected.toSet() != heads.toSet())
                    throw Refusal(409, "conflict", "The project changed since you read it.")
                val head = "heads" to listOf(observation)
                when (call.need("action")) {
                    "rename" -> projects.put(old, "currentName" to call.need("name"), head)
                    "reject" -> projects.put(old, "state" to "rejected", head)
                    "describe" -> projects.put(old, head, *listOf("description", "repositories", "folders").filter { it in call.args }
                        .map { it to (call.args[it] ?: JsonNull) }.toTypedArray())
                    else -> projects.put(old, "state" to "tracked", head)
                }
            }
        }
        o("project" to project, "observationId" to observation)
    }
    // Sessions are read from the person's computers (put here by [ranSession]); each filed one gives its project a takeaway (see [takeaways]).
    fun filedTo(a: Account, project: String?) = a.list("sessions").filter { (it["filing"] as? JsonObject)?.s("project") == project }
    tools["chief_project_sessions"] = { call ->
        call.string("projectId")?.let { o("sessions" to filedTo(call.account, it)) }
            ?: o("projects" to call.account.list("projects").map { o("key" to it.s("id"), "sessions" to filedTo(call.account, it.s("id")).size) })
    }
    tools["chief_project_takeaways"] = { call ->
        val id = call.string("projectId")
        if (id != null) o("lines" to takeaways(call.account, id))
        else o("projects" to call.account.list("projects").map { o("key" to it.s("id"), "lines" to takeaways(call.account, it.s("id")!!).size) })
    }
    tools["chief_unfiled_sessions"] = { call -> o("sessions" to filedTo(call.account, null),
        "projects" to call.account.list("projects").filter { it.s("state") == "tracked" }.map { o("key" to it.s("id"), "name" to (it.s("currentName") ?: it.s("name"))) }) }
    // Files a session's day (its reading key) or the whole session (session:<harness>:<id>) under a project or none.
    tools["chief_session_file"] = { call ->
        val scope = call.need("scope")
        val project = call.need("project").takeIf { it != "none" }
        val name = project?.let { key -> call.account.list("projects").firstOrNull { it.s("id") == key } ?: throw Refusal(404, "not_found", "No such project.") }
        val sessions = call.account.list("sessions")
        val hits = sessions.filter { it.s("readingKey") == scope || "session:${it.s("harness")}:${it.s("sessionId")}" == scope }
        if (hits.isEmpty()) throw Refusal(404, "not_found", "No such session.")
        hits.forEach { sessions.put(it, "filing" to o("by" to "person", "status" to "filed", "project" to project, "projectName" to name?.s("name"))) }
        o("recorded" to true, "readings" to hits.map { o("readingKey" to it.s("readingKey"), "moved" to true) })
    }
    // Chief suggests a project for each folder whose sessions are all unfiled (the real server also reads repositories
    // and groups sessions by what they are about); taking one files its sessions under the project it names.
    fun folders(a: Account) = a.list("sessions").filter { (it["filing"] as? JsonObject) == null }.groupBy { it.s("folder")!! }
        .filterKeys { folder -> a.list("setAside").none { it.s("folder") == folder } }
        .filterKeys { folder -> a.list("sessions").none { it.s("folder") == folder && it["filing"] is JsonObject } }
    fun suggestionId(folder: String) = "f-" + sha256(folder).take(32)
    tools["chief_project_suggestions"] = { call ->
        o("suggestions" to folders(call.account).map { (folder, list) ->
            o("id" to suggestionId(folder), "kind" to "folder", "name" to folder.trimEnd('/').substringAfterLast('/'),
                "why" to "Its sessions ran in $folder.", "readings" to list.size, "days" to list.mapNotNull { it.s("day") }.distinct().size,
                "members" to list.map { o("readingKey" to it.s("readingKey"), "day" to it.s("day"), "firstPrompt" to it.s("firstPrompt")) })
        }, "projects" to call.account.list("projects").filter { it.s("state") == "tracked" }.map { o("key" to it.s("id"), "name" to it.s("name")) })
    }
    tools["chief_project_suggestion_choose"] = { call ->
        val a = call.account
        val (folder, list) = folders(a).entries.firstOrNull { suggestionId(it.key) == call.need("suggestionId") }?.toPair()
            ?: throw Refusal(404, "not_found", "Chief suggests that no longer.")
        val choice = call.need("choice")
        val project = when (choice) {
            "track" -> trackedProject(a, call.need("name"))
            "add" -> call.need("projectId").also { key -> a.list("projects").firstOrNull { it.s("id") == key } ?: throw Refusal(404, "not_found", "No such project.") }
            else -> null.also { a.list("setAside") += o("folder" to folder) }
        }
        val sessions = a.list("sessions")
        if (project != null) list.forEach { sessions.put(it, "filing" to o("by" to "person", "status" to "filed", "project" to project)) }
        o("recorded" to true, "complete" to true, "outcome" to "applied", "choice" to o("choice" to choice, "project" to project, "kind" to "folder"),
            "applied" to o("filed" to if (project == null) emptyList() else list.map { o("readingKey" to it.s("readingKey"), "filed" to true) }))
    }
    // Chief suggests inviting the people it met in what it read, until the person answers for them.
    fun met(a: Account) = a.list("people").filter { p -> p.s("state") == "new" && a.list("collaboratorsSaid").none { it.s("id") == p.s("id") } }
    tools["chief_collaborator_suggestions"] = { call ->
        o("suggestions" to met(call.account).map { o("key" to "c-" + sha256(it.s("id")!!).take(32), "line" to it.s("name"),
            "invite" to "Invite " + it.s("name")!!.substringBefore(' '), "sub" to (it["addresses"] as JsonArray).first().let { a -> (a as JsonPrimitive).content }) },
            "invites" to true, "caption" to "People Chief met in what it read, not on Chief yet.")
    }
    tools["chief_collaborator_suggestion_choose"] = { call ->
        val a = call.account
        val person = met(a).firstOrNull { "c-" + sha256(it.s("id")!!).take(32) == call.need("suggestion") } ?: throw Refusal(404, "not_found", "Chief suggests them no longer.")
        val choice = call.need("choice")
        a.list("collaboratorsSaid") += o("id" to person.s("id"), "choice" to choice)
        if (choice == "invite") a.list("teamInvites") += o("email" to ((person["addresses"] as JsonArray).first() as JsonPrimitive).content)
        o("said" to if (choice == "invite") "Invited ${person.s("name")}." else "Chief won't suggest ${person.s("name")} again.")
    }
    tools["chief_folders_note"] = { call ->
        val notes = call.account.list("foldersNote")
        if ("note" in call.args) { notes.clear(); call.string("note")?.let { notes += o("note" to it) } }
        o("note" to (notes.firstOrNull()?.get("note") ?: JsonNull))
    }
    // The card about the person: the real server writes Chief's lines from what it read; the stand-in writes none, so a
    // card holds the lines the person added (version 1 is the empty card, each change a new version).
    tools["chief_about_you"] = { call ->
        val lines = call.account.list("cardLines")
        val seen = call.account.list("cardSeen").lastOrNull()
        val seenIds = seen?.get("lineIds")?.let { it as? JsonArray }?.map { (it as JsonPrimitive).content }.orEmpty()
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
    // Adding a line to the card, or correcting or withdrawing one of the card's or of a project's takeaways.
    tools["chief_takeaway_review"] = review@{ call ->
        val view = call.need("viewKey")
        val action = call.need("action")
        val lines = call.account.list("cardLines")
        val key = call.need("idempotencyKey")
        if (call.account.list("reviewKeys").any { it.s("key") == key }) return@review o("duplicate" to true, "applied" to o("status" to "applied"))
        when {
            view == "card:self" && action == "add" ->
                lines += o("lineId" to UUID.randomUUID().toString(), "text" to call.need("text"), "at" to Instant.now().toString())
            view == "card:self" -> {
                val line = lines.firstOrNull { it.s("lineId") == call.need("lineId") } ?: throw Refusal(404, "not_found", "That line isn't on your card.")
                if (action == "withdraw") lines.remove(line) else lines.put(line, "text" to call.need("text"), "at" to Instant.now().toString())
            }
            view.startsWith("takeaways:") && action in setOf("correct", "withdraw") -> {
                takeaways(call.account, view.removePrefix("takeaways:")).firstOrNull { it.s("lineId") == call.need("lineId") }
                    ?: throw Refusal(404, "not_found", "That line isn't there.")
                call.account.list("takeawayReviews") += o("lineId" to call.need("lineId"), "action" to action,
                    "text" to call.string("text"), "at" to Instant.now().toString())
            }
            else -> throw Refusal(400, "invalid_input", "That action isn't known.")
        }
        call.account.list("reviewKeys") += o("key" to key)
        o("recorded" to true, "applied" to o("status" to "applied"))
    }
    // The first day: every account is offered the team invitation; inviting keeps the addresses (the real server mails
    // them). An account new on this server (one it was not started with, made at its first sign-in) is asked Chief's
    // first questions, and is shown who of its mail domain is here already (the team step) until it invites someone.
    // After a Google sign-in (StandInServer's exchange) the welcome offers to connect Google, until it is connected.
    // An answer moves the card on (the real Chief then talks it over in the conversation; the stand-in keeps the
    // answer and says nothing).
    fun isNew(a: Account) = a.email !in server.passwords
    fun step(a: Account) = a.list("firstDay").lastOrNull { it.s("step") != null }?.s("step") ?: firstQuestions.first().first.takeIf { isNew(a) }
    fun firstSession(a: Account): JsonObject {
        val left = 20 - a.list("teamInvites").size
        val day = a.list("firstDay")
        val google = day.any { "google" in it } && a.list("connections").none { it.s("service") == "google" }
        val step = step(a)
        val domain = a.email.substringAfter('@')
        val here = (server.accounts.keys + server.passwords.keys).filter { it != a.email && it.substringAfter('@') == domain }.distinct()
        return o("welcome" to if (google) o("title" to "Welcome to Chief", "lead" to "Chief starts by reading your Google mail and calendar.",
                "reads" to "It reads, it never sends without you.", "disclosure" to "Chief reads your mail and calendar to learn your work.",
                "warning" to "Google will ask you to allow this.", "action" to "Connect Google", "skip" to "Not now",
                "privacy" to "${server.origin}/privacy", "terms" to "${server.origin}/terms") else null,
            "team" to if (isNew(a) && here.isNotEmpty() && a.list("teamInvites").isEmpty()) o("here" to here.map { o("name" to server.account(it).name,
                "link" to o("href" to "${server.origin}/people", "app" to "chief://people")) }) else null,
            "card" to step?.let { o("title" to "Your first day", "step" to it, "conversationId" to chiefConversation(a).s("id"), "other" to "Something else",
                "questions" to firstQuestions.map { (id, asked, answers) -> o("id" to id, "asked" to asked, "begins" to "I'd say ",
                    "answers" to answers.map { (k, label) -> o("id" to k, "label" to label, "says" to "$label.") }) }) },
            "empty" to o("title" to "Nothing here yet", "text" to "What needs you shows up here."),
            "invite" to o("title" to "Bring your team", "lead" to "Chief works best when your teammates are here too.",
                "placeholder" to "Their emails", "action" to "Send invites", "here" to "Here:", "onward" to "Later",
                "leftWords" to "$left invites left", "closed" to (left <= 0)))
    }
    tools["chief_first_session"] = { call -> firstSession(call.account) }
    tools["chief_first_answer"] = { call ->
        val a = call.account
        val at = firstQuestions.indexOfFirst { it.first == call.need("question") }
        val answer = firstQuestions.getOrNull(at)?.third?.firstOrNull { it.first == call.need("answer") }
        if (answer == null || step(a) != firstQuestions[at].first)
            throw Refusal(409, "conflict", "That question is no longer asked.")
        a.list("firstDay") += o("step" to (firstQuestions.getOrNull(at + 1)?.first ?: "done"), "answer" to answer.first)
        o("sent" to true, "firstSession" to firstSession(a))
    }
    tools["chief_team_invite"] = { call ->
        val emails = Regex("[^\\s,;<>]+@[^\\s,;<>]+").findAll(call.need("emails")).map { it.value }.toList()
        emails.forEach { call.account.list("teamInvites") += o("email" to it) }
        o("sent" to emails.size, "left" to 20 - call.account.list("teamInvites").size)
    }
    // The views Chief keeps for the person: their card, and each project's takeaways (the real server's runs write more).
    tools["chief_view_list"] = { call ->
        val a = call.account
        val q = call.string("query")
        val card = a.list("cardLines").takeIf { it.isNotEmpty() }?.let { lines ->
            o("view" to o("viewKey" to "card:self", "purpose" to "What Chief knows about you"),
                "version" to o("version" to 1 + lines.size, "body" to lines.joinToString("\n") { it.s("text")!! }, "publishedAt" to lines.last().s("at")))
        }
        val projects = a.list("projects").filter { it.s("state") == "tracked" }.mapNotNull { p ->
            takeaways(a, p.s("id")!!).takeIf { it.isNotEmpty() }?.let { lines ->
                o("view" to o("viewKey" to "takeaways:" + p.s("id"), "purpose" to "What ${p.s("currentName") ?: p.s("name")} holds"),
                    "version" to o("version" to lines.size, "body" to lines.joinToString("\n") { it.s("text")!! }))
            }
        }
        o("views" to (listOfNotNull(card) + projects).filter { q == null || matches(it.toString(), q) })
    }
    // Chief prepares what a space's people may read of a project (the real server takes a while; the stand-in is
    // ready at once), and the person shares it by allowing that exact proposal.
    tools["chief_space_project_prepare"] = { call ->
        val space = spacesOf(server, call.account).firstOrNull { it.s("spaceId") == call.need("spaceId") } ?: throw Refusal(404, "not_found", "You are in no such space.")
        val project = call.account.list("projects").firstOrNull { it.s("id") == call.need("projectKey") } ?: throw Refusal(404, "not_found", "No such project.")
        val key = call.need("key")
        val shares = call.account.list("projectShares")
        val share = shares.firstOrNull { it.s("key") == key } ?: o("key" to key, "requestId" to spaceLikeId(), "spaceId" to space.s("spaceId"),
            "projectKey" to project.s("id"), "status" to "waiting").let { JsonObject(it + o("hash" to sha256(it.toString()))) }.also { shares += it }
        o("state" to "ready", "proposal" to o("requestId" to share.s("requestId"), "review" to o("version" to 2, "hash" to share.s("hash")),
            "scope" to o("projectContexts" to listOf(o("id" to "ctx-" + project.s("id"), "projectKey" to project.s("id"), "name" to (project.s("currentName") ?: project.s("name")),
                "policy" to o("repositoryRoots" to emptyList<JsonElement>(), "sourceEnvelope" to o("sources" to emptyList<JsonElement>(), "localRoots" to emptyList<JsonElement>())),
                "overviewMaintenance" to o("enabled" to false))))))
    }
    val decide = tools["chief_approval_decide"]
    tools["chief_approval_decide"] = { call ->
        val shares = call.account.list("projectShares")
        val share = shares.firstOrNull { it.s("requestId") == call.string("approvalId") }
        when {
            share == null -> decide?.invoke(call) ?: throw Refusal(404, "not_found", "Nothing waits for that decision.")
            ((call.args["review"] as? JsonObject)?.get("hash") as? JsonPrimitive)?.content != share.s("hash") ->
                throw Refusal(409, "conflict", "What Chief proposed changed since you read it. Nothing was shared.")
            else -> {
                val allowed = call.need("decision") == "allow"
                // Allowed, the project is in the space for its people to browse: what it's about and its takeaways.
                if (allowed && share.s("status") != "allowed") call.account.list("projects").firstOrNull { it.s("id") == share.s("projectKey") }?.let { p ->
                    val lines = takeaways(call.account, p.s("id")!!)
                    sharedProject(server, share.s("spaceId")!!, call.account, p.s("currentName") ?: p.s("name")!!, p.s("description") ?: "",
                        if (lines.isEmpty()) emptyMap() else mapOf("Takeaways" to lines.joinToString("\n") { it.s("text")!! }))
                }
                o("status" to shares.put(share, "status" to if (allowed) "allowed" else "denied").s("status"))
            }
        }
    }
    // The map the memory page draws: what Chief read by source, the people it met, the projects; decisions are the
    // notes the person told it (a scope "ids:" names some by the uuid of their o/ handle). The real server lays the map
    // out for drawing; the stand-in gives the parts, unlaid.
    tools["chief_memory_map"] = { call ->
        val map = memoryMap(call.account)
        val revision = call.string("revision")
        if (call.string("decisionScope") != null) {
            if (revision != map.s("revision")) throw Refusal(409, "conflict", "The map changed since that revision.")
            val ids = call.need("decisionScope").takeIf { it.startsWith("ids:") }?.removePrefix("ids:")?.split(',')
            o("details" to o("revision" to revision, "decisions" to notes(call.account).filter { ids == null || it.s("handle")!!.removePrefix("o/") in ids }
                .map { passage(it) + o("id" to it.s("handle")!!.removePrefix("o/")) }))
        } else o("map" to map, "text" to "Chief holds ${(map["sources"] as JsonArray).size} sources, " +
            "${(map["people"] as JsonArray).size} people and ${(map["projects"] as JsonArray).size} projects.")
    }
    tools["chief_memory_map_seen"] = { call ->
        val seenAt = Instant.now().toString()
        call.account.list("mapSeen") += o("revision" to call.need("revision"), "at" to seenAt)
        o("seenAt" to seenAt)
    }
    // The memory another member put into a space you share with them is shared with you there.
    fun sharedMemory(a: Account) = spacesState(server).spaces.filter { a.id in it.members }.flatMap { s ->
        s.memory.filter { it != a.id }.mapNotNull { server.accountWithId(it) }.map { owner -> s to owner }
    }
    val held = tools["chief_held_cap_list"]
    tools["chief_held_cap_list"] = { call ->
        val answer = held?.invoke(call) as? JsonObject ?: o("held" to emptyList<JsonElement>(), "granted" to emptyList<JsonElement>())
        JsonObject(answer + ("granted" to JsonArray((answer["granted"] as? JsonArray).orEmpty() + sharedMemory(call.account).map { (s, owner) ->
            o("capId" to "mem-${owner.id}", "kind" to "memory", "label" to "${owner.name}'s memory", "from" to o("userId" to owner.id, "name" to owner.name),
                "run" to o("tool" to "chief_cap_run"), "where" to o("kind" to "space", "spaceId" to s.id, "name" to s.name),
                "operations" to listOf("coverage", "recall", "show").map { o("name" to it) })
        })))
    }
    tools["chief_cap_run"] = { call ->
        val (space, owner) = sharedMemory(call.account).firstOrNull { "mem-${it.second.id}" == call.need("capId") }
            ?: throw Refusal(404, "not_found", "You hold no such cap.")
        val input = call.args["input"] as? JsonObject ?: o()
        val operation = call.need("operation")
        val result = when (operation) {
            "coverage" -> o("sources" to (owner.list("originals") + notes(owner)).mapNotNull { it.s("source") ?: "notes" }.distinct())
            "recall" -> {
                val q = input.s("query") ?: throw Refusal(400, "invalid_input", "query is needed.")
                val hits = notes(owner).filter { matches(it.s("text"), q) }
                o("handles" to hits.map { it.s("handle") }, "passages" to hits.map { it.s("text") }, "sources" to hits.map { "notes" })
            }
            "show" -> notes(owner).firstOrNull { it.s("handle") == input.s("handle") }
                .let { o("found" to (it != null), "text" to it?.s("text")) }
            else -> throw Refusal(400, "invalid_input", "That cap has no operation $operation.")
        }
        spaceLogged(server, space.id, "mem-${owner.id}", "${owner.name}'s memory", call.account.name, operation, true)
        o("ok" to true, "result" to result)
    }
    // What Chief does, for the driver's `as` action (a session on a computer: Agents.kt's runs-session).
    // as "Chief" reads-original "gmail" "Launch plan" "Grace says the launch is on Friday": Chief reads an original from a connection.
    server.others["reads-original"] = { p -> readOriginal(p.me, p.words[0], p.words[1], p.words[2]); "Chief read ${p.words[1]} from ${p.words[0]}" }
    // as "Chief" meets "Grace Hopper" "grace@example.com": Chief met someone in what it read.
    server.others["meets"] = { p -> metPerson(p.me, p.words[0], p.words[1]); "Chief met ${p.words[0]}" }
    // as "Chief" tracks "Atlas": Chief tracks a project of yours.
    server.others["tracks"] = { p -> trackedProject(p.me, p.words[0]); "Chief tracks ${p.words[0]}" }
    registerWorld(server)
}

// The world: the real server draws it from all Chief read; the stand-in's scene is the person's tracked projects and
// the people Chief met (a space's scene: its members), its map edition adds the spaces with how their chat is filed.
// A space's chat is one stretch from its first message to its last; filing it is kept in the account's `filings`.
private fun filed(a: Account, scope: String) = a.list("filings").lastOrNull { it.s("scope") == scope }
private fun stretch(server: StandInServer, a: Account, conversation: String): JsonObject? {
    val messages = messagesOf(server, conversation).takeIf { it.isNotEmpty() } ?: return null
    val key = "burst:$conversation:" + (messages.first()["id"] as JsonPrimitive).content
    val filing = filed(a, key) ?: filed(a, "conversation:$conversation")
    return o("key" to key, "conversationId" to conversation, "firstAt" to (messages.first()["created_at"] as JsonPrimitive).content,
        "lastAt" to (messages.last()["created_at"] as JsonPrimitive).content, "messages" to messages.size,
        "filed" to filing?.let { f -> o("none" to (f["projects"] as JsonArray).isEmpty(),
            "projects" to (f["projects"] as JsonArray).map { o("id" to (it as JsonPrimitive).content, "basis" to "person") }, "byPerson" to true) })
}

/** The map of [a]'s memory the memory page draws; also what sync carries as the memory_map row "personal". */
internal fun memoryMap(a: Account): JsonObject {
    val parts = o("sources" to (a.list("originals") + notes(a)).groupBy { it.s("source") ?: "notes" }.map { (k, v) -> o("source" to k, "originals" to v.size) },
        "people" to a.list("people").filter { it.s("state") != "removed" }.map { o("id" to it.s("id"), "name" to it.s("name")) },
        "projects" to a.list("projects").filter { it.s("state") == "tracked" }.map { o("key" to it.s("id"), "name" to it.s("name")) })
    return JsonObject(o("schema" to "chief.memory.map/1", "revision" to sha256(parts.toString()), "observedAt" to Instant.now().toString()) + parts)
}

private fun registerWorld(server: StandInServer) {
    val tools = server.tools
    fun scene(call: ToolCall, spaceId: String?): JsonObject {
        val a = call.account
        val space = spaceId?.let { id -> spacesOf(server, a).firstOrNull { it.s("spaceId") == id } ?: throw Refusal(404, "not_found", "You are in no such space.") }
        val items = if (space == null) a.list("projects").filter { it.s("state") == "tracked" }.map {
            o("id" to "project:" + it.s("id"), "role" to "subject", "title" to (it.s("currentName") ?: it.s("name")), "summary" to "A project you track.",
                "context" to "projects", "provenance" to "stated",
                "qualification" to "${a.list("sessions").count { s -> (s["filing"] as? JsonObject)?.s("project") == it.s("id") }} sessions filed under it.")
        } + a.list("people").filter { it.s("state") != "removed" }.map {
            o("id" to "person:" + it.s("id"), "role" to "person", "title" to it.s("name"), "summary" to "Someone Chief met in what it read.",
                "context" to "people", "provenance" to "recorded",
                "qualification" to "Known to Chief by ${(it["addresses"] as JsonArray).joinToString { ad -> (ad as JsonPrimitive).content }}.")
        } else server.accounts.values.filter { m -> spacesOf(server, m).any { it.s("spaceId") == spaceId } }.map {
            o("id" to "person:" + it.id, "role" to "person", "title" to it.name, "summary" to "In this space.", "context" to "people", "provenance" to "recorded",
                "qualification" to "Role in ${space.s("name")}: ${spacesState(server).spaces.first { s -> s.id == spaceId }.role(it)}.")
        }
        val contexts = listOf("projects" to "Your projects", "people" to "People").filter { (id, _) -> items.any { it.s("context") == id } }
        val full = items.map { it + o("priority" to JsonNull, "horizon" to JsonNull, "evidence" to emptyList<JsonElement>(), "href" to JsonNull, "state" to JsonNull) }
        val now = Instant.now()
        return o("schemaVersion" to 1, "scope" to o("kind" to if (space == null) "private" else "space", "id" to (spaceId ?: JsonNull), "label" to (space?.s("name") ?: "Your world")),
            "revision" to sha256(full.toString()), "observedAt" to now.toString(), "expiresAt" to now.plusSeconds(600).toString(), "status" to "current",
            "summary" to "${items.size} on this map.",
            "contexts" to contexts.map { (id, title) -> o("id" to id, "title" to title, "summary" to "", "provenance" to "recorded", "evidence" to emptyList<JsonElement>()) },
            "items" to full, "links" to emptyList<JsonElement>(),
            "coverage" to o("acquired" to emptyList<JsonElement>(), "interpreted" to emptyList<JsonElement>(), "gaps" to emptyList<JsonElement>(),
                "mapped" to items.size, "displayed" to items.size, "remaining" to 0))
    }
    tools["chief_world_read"] = { call ->
        val a = call.account
        val subject = call.string("subject")
        if (subject != null) {
            val space = spacesOf(server, a).firstOrNull { "space:" + it.s("spaceId") == subject }
            val bursts = listOfNotNull(space?.let { stretch(server, a, it.s("conversationId")!!) })
            o("focus" to o("schema" to "chief.world.focus/1", "subject" to subject, "bursts" to bursts),
                "text" to o("about" to if (space != null) "${space.s("name")}: ${bursts.sumOf { (it["messages"] as JsonPrimitive).content.toInt() }.let { if (it == 1) "1 message" else "$it messages" }} in its chat." else "Chief knows little of this yet."))
        } else if (call.args["land"] == JsonPrimitive(true)) {
            val scene = scene(call, null)
            val places = spacesOf(server, a).map { sp ->
                val burst = stretch(server, a, sp.s("conversationId")!!)
                val f = (burst?.get("filed") as? JsonObject)?.get("projects") as? JsonArray
                o("id" to "space:" + sp.s("spaceId"), "label" to sp.s("name"), "bridges" to o("filed" to if (burst?.get("filed") is JsonObject) 1 else 0,
                    "projects" to f.orEmpty().map { o("projectId" to ((it as JsonObject)["id"] as JsonPrimitive).content, "weight" to 1.0 / f!!.size, "named" to false) },
                    "noProject" to o("weight" to if (f?.isEmpty() == true) 1.0 else 0.0)))
            } + a.list("projects").filter { it.s("state") == "tracked" }.map { o("id" to "project:" + it.s("id"), "label" to (it.s("currentName") ?: it.s("name"))) }
            val revision = sha256(scene["items"].toString() + places)
            val now = Instant.now()
            val lease = o("revision" to revision, "observedAt" to now.toString(), "expiresAt" to now.plusSeconds(30).toString())
            val counts = "${scene["items"].let { it as JsonArray }.size} things on your map, ${places.size} places."
            o("scene" to scene, "text" to o("changes" to "What changed shows here as Chief reads.", "waits" to "Nothing waits for you.", "week" to counts),
                if (call.string("known") == revision) "editionUnchanged" to lease
                else "edition" to lease + o("schema" to "chief.world.edition/1", "memory" to o("status" to "ok"), "places" to places))
        } else o("scene" to scene(call, call.string("spaceId")))
    }
    tools["chief_world_seen"] = { call ->
        val places = ((call.args["positions"] as? JsonObject)?.get("places") as? JsonArray).orEmpty()
        val seenAt = Instant.now().toString()
        call.account.list("worldSeen") += o("revision" to call.need("revision"), "places" to places, "at" to seenAt)
        o("seenAt" to seenAt, "stored" to true, "positionsStored" to places.size, "positionsDropped" to 0)
    }
    tools["chief_world_filing"] = { call ->
        val a = call.account
        val conversation = call.string("conversationId")
        if (conversation != null) o("bursts" to listOfNotNull(stretch(server, a, conversation)))
        else {
            val id = call.need("spaceId")
            spacesOf(server, a).firstOrNull { it.s("spaceId") == id } ?: throw Refusal(404, "not_found", "You are in no such space.")
            val named = projectsNamed(server, a, id)
            o("spaces" to listOf(o("spaceId" to id, "named" to named, "mode" to if (named.isEmpty()) "classify" else "named")))
        }
    }
    fun file(call: ToolCall, projects: List<String>): JsonObject {
        val scope = call.need("scope")
        val key = call.need("idempotencyKey")
        if (call.account.list("filings").none { it.s("key") == key }) call.account.list("filings") += o("scope" to scope, "projects" to projects, "key" to key)
        return o("scope" to scope, "projects" to projects, "none" to projects.isEmpty(), "decided" to 1)
    }
    tools["chief_world_chat_file"] = { call ->
        val tracked = call.account.list("projects").filter { it.s("state") == "tracked" }.map { "project:" + it.s("id") }
        val projects = (call.args["projects"] as? JsonArray).orEmpty().map { (it as JsonPrimitive).content }
        projects.firstOrNull { it !in tracked }?.let { throw Refusal(404, "not_found", "You track no project $it.") }
        file(call, projects)
    }
    tools["chief_world_chat_no_project"] = { call -> file(call, emptyList()) }
}
