// Part of the stand-in Chief server (see StandInServer.kt): what it answers for caps (jobs CP).
// A person's caps are records in `account.list("caps")` ({capId, title, label, summary, state, expiresAt, favorite,
// askBefore, versionId, request, share, …}); caps kept from others in "heldCaps"; authoring runs in "capRuns"; drafted
// versions and changes in "capVersions"; people who came by a share link in "capGuests"; programs written by hand in
// "proxies"; what cap writers remember among Chief's "notes" (so memory's chief_forget withdraws it). The real server
// has Chief write each cap's program and run it; this one only keeps what was asked, and runs nothing.
package stubs

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private fun cj(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to cj(it.value) })
    is Iterable<*> -> JsonArray(v.map { cj(it) })
    else -> error("not JSON: $v")
}
private fun co(vararg pairs: Pair<String, Any?>) = cj(mapOf(*pairs)) as JsonObject
private fun JsonElement?.s(key: String): String? = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
private fun JsonElement?.b(key: String): Boolean? = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.content?.toBooleanStrictOrNull()
private fun ToolCall.b(key: String): Boolean? = args.b(key)
private fun capNow() = Instant.now().toString()
/** A 26-letter id, as the server's ULIDs (the guest page wants one). */
private fun ulid(): String = (1..26).map { "0123456789ABCDEFGHJKMNPQRSTVWXYZ"[(Math.random() * 32).toInt()] }.joinToString("")

/** Replaces [old] in [list] with [old] changed by [change], and gives the new record. */
private fun MutableList<JsonObject>.swap(old: JsonObject, change: MutableMap<String, JsonElement>.() -> Unit): JsonObject =
    synchronized(this) { JsonObject(old.toMutableMap().apply(change)).also { this[indexOf(old)] = it } }
private operator fun MutableMap<String, JsonElement>.set(key: String, value: Any?) { put(key, cj(value)) }

private fun caps(a: Account) = a.list("caps")
private fun capOf(call: ToolCall): JsonObject = caps(call.account).firstOrNull { it.s("capId") == call.need("capId") }
    ?: throw Refusal(404, "not_found", "There is no such cap.")
private fun live(cap: JsonObject) = cap.s("state") == "live"

/** Makes a cap for [account] as Chief would from a person's words, and gives its record. */
fun madeCap(account: Account, title: String, request: String = title, seconds: Long? = 604800): JsonObject =
    co("capId" to ulid(), "title" to title, "label" to title, "summary" to request, "request" to request, "state" to "live",
        "expiresAt" to seconds?.let { Instant.now().plusSeconds(it).toString() }, "favorite" to false, "askBefore" to "never",
        "versionId" to ulid(), "createdAt" to capNow()).also { caps(account) += it }

/** The list's "yyyy-MM-dd HH:mm UTC", or "never". */
private fun listedEnd(cap: JsonObject) = cap.s("expiresAt")?.let {
    java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'").withZone(java.time.ZoneOffset.UTC).format(Instant.parse(it))
} ?: "never"

/** The cap's page (CapPage). */
private fun page(a: Account, cap: JsonObject, changes: List<JsonObject> =
    a.list("capVersions").filter { it.s("capId") == cap.s("capId") && it.s("status") == "pending" }) = co("cap" to co("id" to cap.s("capId"), "state" to if (live(cap)) "active" else cap.s("state"),
    "askBefore" to cap.s("askBefore"), "expiresAt" to cap.s("expiresAt"), "rate" to co("runsPerHour" to cap["runsPerHour"], "own" to (cap["runsPerHour"].let { it != null && it != JsonNull })),
    "turns" to co("allowed" to cap["turns"]), "ownTurns" to cap["ownTurns"], "changes" to changes,
    "tryForms" to listOf(co("operation" to "ask", "summary" to "Ask a question", "reads" to true,
        "fields" to listOf(co("name" to "question", "label" to "Question", "required" to true)))),
    "check" to co("lead" to "See what a guest gets before you share it.", "questions" to co("max" to 5), "forms" to true,
        "receipt" to cap["check"], "guestPage" to cap.s("share")?.takeIf { it == "live" }),
    "publishHeld" to (cap["public"] as? JsonObject).s("heldUntil")?.takeIf { Instant.parse(it) > Instant.now() },
    // CP9: publishing is offered under the orgs the person is in (Keys.kt keeps them), while the cap isn't public yet.
    "publish" to a.list("orgs").takeIf { it.isNotEmpty() && cap["public"] == null }?.let { orgs ->
        co("name" to cap.s("title")!!.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(40), "orgs" to orgs.map { o ->
            co("id" to o.s("id"), "name" to o.s("name"), "admin" to (o.s("role") == "admin"),
                "publicName" to a.list("publicNames").firstOrNull { it.s("orgId") == o.s("id") }?.s("publicName"))
        })
    }))

/** What a cap would do with [input] by its settings: the stand-in runs no program, so this is all a try or check gets. */
private fun wouldDo(cap: JsonObject, input: String) = "${cap.s("title")} would answer “$input” by what it was made for: ${cap.s("summary")}"

/** What chief_cap_share_show answers: the link's state, and the people who came in by it. */
private fun shareOf(a: Account, cap: JsonObject): JsonObject {
    val status = caps(a).first { it.s("capId") == cap.s("capId") }.s("share") ?: "none"
    return co("status" to status, "link" to if (status == "none") null else co("url" to "https://chief.test/s/${cap.s("capId")}",
        "limits" to co("askFirst" to true),
        "people" to a.list("capGuests").filter { it.s("capId") == cap.s("capId") }))
}

/** A guest opens [owner]'s share link of [capId] and gives their [name]: they wait for the owner to let them in. */
fun guestOpensShare(owner: Account, capId: String, name: String): String =
    ulid().also { owner.list("capGuests") += co("introductionId" to it, "capId" to capId, "name" to name, "status" to "waiting") }

/** What a cap writer keeps of what [account] told it (kept with Chief's other notes, so chief_forget withdraws it). */
fun writerRemembers(account: Account, about: String, words: String, saidBy: String = "person"): JsonObject =
    co("handle" to "o/" + ulid().lowercase(), "text" to "$about: $words", "about" to about, "value" to words.take(200), "words" to words,
        "saidBy" to saidBy, "line" to "$about: ${words.take(200)}", "at" to capNow(), "writer" to true).also { account.list("notes") += it }

/** The examples the stand-in's gallery keeps, each with its questions. */
private val gallery = listOf(
    co("id" to "book-time", "title" to "Book time with me", "pitch" to "People pick a free slot in your week.", "category" to "Time", "ready" to true)
        to listOf("How long is each meeting?", "Which days may people book?"),
    co("id" to "answer-questions", "title" to "Answer questions about my work", "pitch" to "Chief answers from what you tell it.", "category" to "Work", "ready" to true)
        to listOf("What should it answer about?"),
    co("id" to "read-calendar", "title" to "Tell people when I'm free", "pitch" to "Chief reads your calendar for them.", "category" to "Time")
        to listOf("How far ahead may it look?"),
)
/** The connection an example needs, by the service it is to (Keys.kt keeps the person's connections). */
private val examplesNeed = mapOf("read-calendar" to "google")
private fun keysFor(a: Account, service: String) = a.list("connections").filter { it.s("service") == service }

internal fun registerCaps(server: StandInServer) {
    val tools = server.tools

    // CP1: the list. Made caps come from chief_list and must also be in the directory's caps.
    tools["chief_list"] = { call ->
        co("caps" to caps(call.account).map { c ->
            co("capId" to c.s("capId"), "state" to c.s("state"), "title" to c.s("title"), "label" to c.s("label"),
                "goal" to c.s("summary"), "expiresAt" to listedEnd(c), "madeByYou" to true, "favorite" to (c.b("favorite") == true))
        }, "proxies" to call.account.list("proxies"))
    }
    // "granted": caps others granted this person over their memory (Memory's "Shared with you"); none are granted here.
    tools["chief_held_cap_list"] = { call -> co("held" to call.account.list("heldCaps"), "granted" to call.account.list("grantedCaps")) }
    tools["chief_caps"] = { _ -> co("caps" to emptyList<Any>()) }
    tools.putIfAbsent("chief_org_show") { _ -> co("publicCaps" to emptyList<Any>()) }
    tools["chief_author_run_list"] = { call ->
        co("runs" to call.account.list("capRuns").filter { it.s("status") !in setOf("made", "dismissed") }.map { r ->
            co("runId" to r.s("runId"), "status" to r.s("status"), "live" to false, "request" to r.s("request"),
                "startedAt" to r.s("startedAt"), "changing" to r.s("changing"))
        })
    }
    // The directory (chat's) lists the caps too: add them to its answer.
    val directory = tools.getValue("chief_directory")
    tools["chief_directory"] = { call ->
        JsonObject(directory(call) as JsonObject + ("caps" to cj(caps(call.account).map { c ->
            co("capId" to c.s("capId"), "title" to c.s("title"), "label" to c.s("label"), "state" to c.s("state"),
                "favorite" to (c.b("favorite") == true),
                // The people let in by its share link, each in the place the link gave them (named by their introduction).
                "guests" to call.account.list("capGuests").filter { it.s("capId") == c.s("capId") && it.s("status") == "open" }.map { g ->
                    co("spaceId" to g.s("introductionId"), "introductionId" to g.s("introductionId"), "name" to g.s("name"), "live" to true)
                })
        })))
    }

    // CP2: one cap.
    tools["chief_show_cap"] = { call ->
        val cap = capOf(call)
        val url = "${server.origin}/c/${cap.s("capId")}"
        co("cap" to co("shareUrl" to url, "qrText" to url, "prompt" to "Ask for ${cap.s("title")} at $url"))
    }
    tools["chief_cap_show"] = { call -> page(call.account, capOf(call)) }
    tools["chief_cap_suggestion_list"] = { _ -> co("suggestions" to emptyList<Any>()) }
    tools["chief_cap_favorite"] = { call ->
        val cap = capOf(call)
        val favorite = call.b("favorite") == true
        caps(call.account).swap(cap) { this["favorite"] = favorite }
        co("capId" to cap.s("capId"), "favorite" to favorite)
    }

    // CP4: the examples. The stand-in's gallery keeps two that need no key, each asking its questions in turn; the
    // last answer drafts a version from the answers (as Chief would adapt the template), which chief_make_cap makes.
    tools["chief_cap_gallery"] = { call ->
        val q = call.string("q") ?: ""
        val found = gallery.filter { (t, _) -> t["title"].toString().contains(q, ignoreCase = true) }.map { (t, _) ->
            examplesNeed[t.s("id")]?.let { service ->
                val ready = keysFor(call.account, service).isNotEmpty()
                JsonObject(t + co("ready" to ready, (if (ready) "keys" else "needs") to listOf("Google")))
            } ?: t
        }
        co("q" to q, "ready" to found.filter { it.b("ready") == true }, "connect" to found.filter { it.b("ready") != true }, "total" to gallery.size)
    }
    tools["chief_cap_template"] = { call ->
        val talks = call.account.list("templateTalks")
        val old = call.string("conversationId")?.let { id -> talks.firstOrNull { it.s("conversationId") == id }
            ?: throw Refusal(404, "not_found", "There is no such conversation.") }
        val (template, questions) = gallery.firstOrNull { it.first.s("id") == (old?.s("templateId") ?: call.string("templateId")) }
            ?: throw Refusal(404, "not_found", "There is no such example.")
        var talk = old ?: co("conversationId" to ulid().take(20), "templateId" to template.s("id"), "answered" to emptyList<Any>())
        // An example that needs a connection asks which one first when the person has more than one.
        val keys = examplesNeed[template.s("id")]?.let { keysFor(call.account, it) }
        if (call.string("action") == "key") {
            if (keys.orEmpty().none { it.s("id") == call.need("keyId") }) throw Refusal(404, "not_found", "There is no such connection.")
            talk = JsonObject(talk + co("keyId" to call.need("keyId")))
        }
        if (call.string("action") == "answer") {
            val answered = (talk["answered"] as JsonArray) + (talk["answered"] as JsonArray).size.let { n -> co("question" to "q${n + 1}", "ask" to questions[n],
                "words" to (call.string("text") ?: call.string("tap") ?: "")) }
            talk = JsonObject(talk + ("answered" to cj(answered)))
            if (answered.size == questions.size) {
                val version = co("versionId" to ulid(), "title" to template.s("title"), "request" to answered.joinToString("; ") { "${it.s("ask")} ${it.s("words")}" })
                call.account.list("capVersions") += version
                talk = JsonObject(talk + ("done" to co("versionId" to version.s("versionId"), "title" to template.s("title"),
                    "summary" to version.s("request"), "askBefore" to "never")))
            }
        }
        if (call.string("action") != null) { if (old == null) talks += talk else talks.swap(old) { putAll(talk) } }
        val answered = talk["answered"] as JsonArray
        val chosen = keys?.let { ks -> ks.firstOrNull { it.s("id") == talk.s("keyId") } ?: ks.singleOrNull() }
        co("template" to (template + ("questions" to cj(questions.size))), "conversationId" to (old ?: talk.takeIf { it in talks })?.s("conversationId"),
            "keys" to listOfNotNull(keys?.let { ks -> co("need" to "calendar", "label" to "Calendar", "choices" to ks.size,
                "state" to when { chosen != null -> "ready"; ks.isEmpty() -> "connect"; else -> "choose" },
                "ask" to "Which Google account should it read?", "key" to chosen?.let { co("id" to it.s("id"), "words" to it.s("name")) },
                "options" to ks.map { co("id" to it.s("id"), "words" to it.s("name"), "service" to "Google") }) }),
            "answered" to answered, "done" to talk["done"],
            "current" to questions.getOrNull(answered.size)?.let { co("id" to "q${answered.size + 1}", "ask" to it, "number" to answered.size + 1, "of" to questions.size) })
    }

    // CP6, CP7: try a cap's form, ask it questions as a guest would, mark answers fine. The stand-in runs no program:
    // each try or question is answered with what the cap's settings say it would do.
    tools["chief_cap_try"] = { call ->
        val cap = capOf(call)
        val fine = call.args["fine"] as? JsonObject
        val questions = (call.args["questions"] as? JsonArray)?.map { (it as JsonPrimitive).content }
        when {
            fine != null -> {
                val old = cap["check"] as? JsonObject ?: throw Refusal(404, "not_found", "This cap has no check.")
                val open = (old["open"] as JsonArray).filter { it.toString() != fine["answer"].toString() }
                co("check" to JsonObject(old + ("open" to cj(open))).also { c -> caps(call.account).swap(cap) { this["check"] = c } })
            }
            questions != null -> {
                val check = co("checkedAt" to capNow(), "asked" to questions.size, "answered" to questions.size, "refused" to 0,
                    "open" to questions.indices.toList(), "how" to "questions", "headline" to "${questions.size} answered")
                caps(call.account).swap(cap) { this["check"] = check }
                co("capId" to cap.s("capId"), "check" to check, "answers" to questions.map { q ->
                    co("question" to q, "text" to wouldDo(cap, q), "verdict" to co("kind" to "answered", "words" to "Answered"))
                })
            }
            else -> co("operation" to call.need("operation"), "ok" to true,
                "result" to wouldDo(cap, (call.args["input"] as? JsonObject)?.values?.joinToString(" ") { (it as JsonPrimitive).content } ?: ""))
        }
    }

    // CP9: an admin's publish asked with "hold" is held 8 s (Undo takes it back), then stands; a member's publish is
    // proposed to the org's admins.
    tools["chief_cap_publish"] = { call ->
        val cap = capOf(call)
        if (call.b("publish") != true || call.b("undo") == true) {
            caps(call.account).swap(cap) { remove("public") }
            co("status" to "unpublished")
        } else {
            val org = call.account.list("orgs").firstOrNull { it.s("id") == call.need("under") }
                ?: throw Refusal(404, "not_found", "There is no such organization.")
            val names = call.account.list("publicNames")
            val publicName = names.firstOrNull { it.s("orgId") == org.s("id") }?.s("publicName")
                ?: call.need("publicName").also { names += co("orgId" to org.s("id"), "publicName" to it) }
            val url = "${server.origin}/@$publicName/${call.need("name")}"
            val admin = org.s("role") == "admin"
            val until = Instant.now().plusSeconds(8).toString().takeIf { admin && call.b("hold") == true }
            caps(call.account).swap(cap) { this["public"] = co("name" to call.need("name"), "under" to org.s("id"), "url" to url,
                "status" to if (admin) "published" else "proposed", "heldUntil" to until) }
            when {
                until != null -> co("status" to "held", "effectiveAt" to until, "undo" to co("tool" to "chief_cap_publish",
                    "input" to co("capId" to cap.s("capId"), "publish" to true, "undo" to true)))
                admin -> co("status" to "published", "url" to url)
                else -> co("status" to "proposed")
            }
        }
    }

    // CP3: Chief writes a cap from the person's words. The stand-in's "Chief" drafts at once: the run shows a preview
    // titled by the label (else the words) on its first read.
    tools["chief_cap_author"] = { call ->
        val request = call.need("request")
        val version = co("versionId" to ulid(), "title" to (call.string("label") ?: request.take(60)), "request" to request)
        call.account.list("capVersions") += version
        val run = co("runId" to ulid(), "status" to "preview", "request" to request, "startedAt" to capNow(),
            "versionId" to version.s("versionId"))
        call.account.list("capRuns") += run
        co("runId" to run.s("runId"), "status" to "running")
    }
    tools["chief_author_run_show"] = { call ->
        val run = call.account.list("capRuns").firstOrNull { it.s("runId") == call.need("runId") }
            ?: throw Refusal(404, "not_found", "There is no such run.")
        val version = call.account.list("capVersions").first { it.s("versionId") == run.s("versionId") }
        val answer = if (run.s("changing") != null) co("status" to "written", "change" to version)
            else co("status" to "preview", "versionId" to version.s("versionId"),
                "preview" to co("title" to version.s("title"), "summary" to version.s("request")))
        co("run" to co("runId" to run.s("runId"), "status" to run.s("status"), "live" to false, "startedAt" to run.s("startedAt"),
            "lines" to listOf(co("text" to "Wrote it for: ${run.s("request")}", "tone" to "done")), "answer" to answer))
    }
    tools["chief_make_cap"] = { call ->
        val version = call.account.list("capVersions").firstOrNull { it.s("versionId") == call.need("versionId") }
            ?: throw Refusal(404, "not_found", "There is no such draft.")
        val seconds = (call.args["ttlSeconds"] as? JsonPrimitive)?.content?.toLongOrNull()
        val cap = madeCap(call.account, call.string("label") ?: version.s("title")!!, version.s("request")!!, seconds)
        call.account.list("capRuns").filter { it.s("versionId") == version.s("versionId") }
            .forEach { r -> call.account.list("capRuns").swap(r) { this["status"] = "made" } }
        co("status" to "shared", "cap" to co("capId" to cap.s("capId")))
    }

    // CP5: a program the person writes is kept as a draft version of its proxy (by the manifest's name). The stand-in
    // runs no programs: it checks only that the manifest names the program.
    tools["chief_draft"] = { call ->
        val manifest = call.args["manifest"] as? JsonObject ?: throw Refusal(400, "invalid_input", "manifest is needed.")
        val name = manifest.s("name") ?: throw Refusal(400, "invalid_input", "The manifest needs a name.")
        val proxies = call.account.list("proxies")
        val old = proxies.firstOrNull { it.s("name") == name }
        val versions = ((old?.get("versions") as? JsonArray)?.toList() ?: emptyList())
        val version = co("versionId" to ulid(), "version" to versions.size + 1, "status" to "draft", "ok" to true, "manifest" to manifest)
        val proxy = co("proxyId" to (old?.s("proxyId") ?: ulid()), "name" to name, "title" to manifest.s("title"), "status" to "active",
            "versions" to versions + version)
        if (old == null) proxies += proxy else proxies.swap(old) { putAll(proxy) }
        co("ok" to true, "errors" to emptyList<Any>(), "warnings" to emptyList<Any>(), "versionId" to version.s("versionId"),
            "proxyId" to proxy.s("proxyId"), "proxyName" to name, "version" to versions.size + 1, "status" to "draft")
    }

    // CP5: a dry run. The stand-in runs no program: it checks the input against the manifest's required fields and,
    // when they are there, answers that it made no calls and returned nothing.
    tools["chief_dry_run"] = { call ->
        val version = call.account.list("proxies").flatMap { (it["versions"] as JsonArray).map { v -> v as JsonObject } }
            .firstOrNull { it.s("versionId") == call.need("versionId") } ?: throw Refusal(404, "not_found", "There is no such version.")
        val input = call.args["input"] as? JsonObject ?: JsonObject(emptyMap())
        val missing = ((version["manifest"] as? JsonObject)?.get("input") as? JsonObject)?.get("required")
            .let { it as? JsonArray ?: JsonArray(emptyList()) }.map { (it as JsonPrimitive).content }.filter { it !in input }
        co("ok" to missing.isEmpty(), "operation" to call.string("operation"), "input" to input, "calls" to emptyList<Any>(),
            "error" to missing.takeIf { it.isNotEmpty() }?.let { "The input needs ${it.joinToString()}." })
    }

    // CP10: settings.
    tools["chief_cap_update"] = { call ->
        val cap = capOf(call)
        val args = call.args
        caps(call.account).swap(cap) {
            args["askBefore"]?.let { this["askBefore"] = it }
            args["runsPerHour"]?.let { this["runsPerHour"] = it }
            args["turns"]?.let { t -> if ((t as? JsonPrimitive)?.content == "unlimited") this["ownTurns"] = "unlimited" else this["turns"] = t }
            if (args.containsKey("expiresAt")) this["expiresAt"] = null
            call.string("extend")?.let { span ->
                val from = cap.s("expiresAt")?.let(Instant::parse) ?: Instant.now()
                this["expiresAt"] = from.plusSeconds(if (span == "week") 604800 else 2592000).toString()
            }
        }
        co("capId" to cap.s("capId"), "ok" to true)
    }

    // CP8: a share link; whoever opens it and gives a name is a person on it (see [guestOpensShare]).
    tools["chief_cap_share_show"] = { call -> shareOf(call.account, capOf(call)) }
    tools["chief_cap_share"] = { call ->
        val cap = capOf(call)
        caps(call.account).swap(cap) { this["share"] = "live" }
        shareOf(call.account, cap)
    }
    tools["chief_cap_share_revoke"] = { call ->
        caps(call.account).swap(capOf(call)) { this["share"] = "stopped" }
        co("status" to "stopped")
    }
    fun person(call: ToolCall) = call.account.list("capGuests").firstOrNull { it.s("introductionId") == call.need("introductionId") }
        ?: throw Refusal(404, "not_found", "That person isn't on this cap.")
    tools["chief_cap_share_end"] = { call ->
        val p = person(call)
        call.account.list("capGuests").remove(p)
        co("introductionId" to p.s("introductionId"), "status" to "ended")
    }
    tools["chief_cap_share_decide"] = { call ->
        val p = person(call)
        val admit = call.b("admit") == true
        if (admit) call.account.list("capGuests").swap(p) { this["status"] = "open" } else call.account.list("capGuests").remove(p)
        co("introductionId" to p.s("introductionId"), "status" to if (admit) "open" else "declined")
    }

    // CP11, CP12: Chief writes a change in the person's words (at once, here); it waits on the cap until applied or discarded.
    tools["chief_cap_change"] = { call ->
        val cap = capOf(call)
        val version = co("versionId" to ulid(), "capId" to cap.s("capId"), "title" to cap.s("title"), "request" to call.need("request"),
            "changes" to call.need("request"), "createdAt" to capNow(), "status" to "pending")
        call.account.list("capVersions") += version
        val run = co("runId" to ulid(), "status" to "changed", "request" to call.need("request"), "startedAt" to capNow(),
            "versionId" to version.s("versionId"), "changing" to cap.s("capId"))
        call.account.list("capRuns") += run
        co("runId" to run.s("runId"), "status" to "running")
    }
    fun change(call: ToolCall) = call.account.list("capVersions").firstOrNull {
        it.s("versionId") == call.need("versionId") && it.s("capId") == call.need("capId") && it.s("status") == "pending"
    } ?: throw Refusal(404, "not_found", "There is no such change.")
    tools["chief_cap_change_show"] = { call -> co("change" to change(call)) }
    tools["chief_cap_change_apply"] = { call ->
        val v = change(call)
        call.account.list("capVersions").swap(v) { this["status"] = "applied" }
        caps(call.account).swap(capOf(call)) { this["versionId"] = v.s("versionId"); this["summary"] = v.s("request") }
        co("cap" to co("capId" to v.s("capId"), "versionId" to v.s("versionId")))
    }
    tools["chief_cap_change_discard"] = { call ->
        call.account.list("capVersions").swap(change(call)) { this["status"] = "discarded" }
        co("status" to "discarded")
    }

    // CP14: what cap writers remember.
    tools["chief_cap_memory"] = { call ->
        co("facts" to call.account.list("notes").filter { it.b("writer") == true && it["withdrawn"] == null })
    }
    tools["chief_cap_memory_save"] = { call ->
        val about = call.need("about")
        val notes = call.account.list("notes")
        notes.filter { it.s("about") == about && it["withdrawn"] == null }.forEach { n -> notes.swap(n) { this["withdrawn"] = "changed" } }
        co("line" to writerRemembers(call.account, about, call.need("words")).s("line"))
    }

    // CP13, CP14: take back; keep or forget a cap someone gave.
    tools["chief_revoke"] = { call ->
        val cap = capOf(call)
        caps(call.account).swap(cap) { this["state"] = "revoked" }
        co("revoked" to true, "alsoRevoked" to emptyList<Any>())
    }
    tools["chief_held_cap_add"] = { call ->
        val held = co("heldId" to ulid(), "label" to call.need("label"), "url" to call.need("url"), "createdAt" to capNow())
        call.account.list("heldCaps") += held
        co("held" to held)
    }
    tools["chief_held_cap_remove"] = { call ->
        val list = call.account.list("heldCaps")
        if (!list.removeIf { it.s("heldId") == call.need("heldId") }) throw Refusal(404, "not_found", "That cap isn't kept.")
        co("removed" to true)
    }
}
