// Part of the stand-in Chief server (see StandInServer.kt): what it answers for caps.
// A person's caps are records in `account.list("caps")` ({capId, title, label, summary, state, expiresAt, favorite,
// askBefore, versionId, request, share, …}); caps kept from others in "heldCaps"; authoring runs in "capRuns"; drafted
// versions and changes in "capVersions"; people who came by a share link in "capGuests"; programs written by hand in
// "proxies"; what cap writers remember among Chief's "notes" (so memory's chief_forget withdraws it); guests' suggestions
// in "capSuggestions". The real server has Chief write each cap's program and run it; this one only keeps what was
// asked, and runs nothing: a dry run, a case or a run for real checks the input against the manifest and answers in
// the shape the manifest says it returns.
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

/** The QR code of [text] as a PNG in standard base64, as the server sends a link's `qrPngBase64`. */
fun qrPngBase64(text: String): String {
    val matrix = com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 256, 256)
    val image = java.awt.image.BufferedImage(matrix.width, matrix.height, java.awt.image.BufferedImage.TYPE_BYTE_GRAY)
    for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
    val png = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }
    return java.util.Base64.getEncoder().encodeToString(png.toByteArray())
}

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
    "turns" to cap["turns"]?.let { co("allowed" to it) }, "ownTurns" to cap["ownTurns"], "changes" to changes,
    "tellEachUse" to a.list("rules").lastOrNull { it.s("capId") == cap.s("capId") && it.s("effect") == "watch" }
        ?.let { co("rule" to co("words" to it.s("words"), "summary" to it.s("plain"))) },
    "tryForms" to listOf(co("operation" to "ask", "summary" to "Ask a question", "reads" to true,
        "fields" to listOf(co("name" to "question", "label" to "Question", "required" to true)))),
    "check" to co("lead" to "See what a guest gets before you share it.", "questions" to co("max" to 5), "forms" to true,
        "receipt" to cap["check"], "guestPage" to cap.s("share")?.takeIf { it == "live" }),
    "publishHeld" to (cap["public"] as? JsonObject).s("heldUntil")?.takeIf { Instant.parse(it) > Instant.now() },
    // Publishing is offered under the orgs the person is in (Keys.kt keeps them), while the cap isn't public yet.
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

/** The caps of [people] published at a public address (under the org [orgId], or any), as an org's page lists them. */
fun publicCaps(people: List<Account>, orgId: String?): List<JsonObject> = people.flatMap { a ->
    caps(a).filter { live(it) }.mapNotNull { c -> (c["public"] as? JsonObject)?.takeIf { orgId == null || it.s("under") == orgId }?.let { p ->
        val org = a.list("orgs").firstOrNull { it.s("id") == p.s("under") }
        co("id" to "${c.s("capId")}-public", "name" to p.s("name"), "capId" to c.s("capId"), "title" to c.s("title"), "url" to p.s("url"),
            "orgName" to org?.s("name"), "publicName" to a.list("publicNames").firstOrNull { it.s("orgId") == p.s("under") }?.s("publicName"),
            "status" to if (p.s("heldUntil")?.let { Instant.parse(it) > Instant.now() } == true) "held" else p.s("status"),
            "mayUnpublish" to (org?.s("role") == "admin"))
    } }
}

/** Chief suggests a change to [owner]'s cap [capId] in [words], from what [guest] (when a guest) asked of it. */
fun chiefSuggests(owner: Account, capId: String, words: String, guest: String? = null): JsonObject =
    co("id" to ulid(), "capId" to capId, "words" to words, "guest" to guest, "at" to capNow(),
        "cap" to caps(owner).firstOrNull { it.s("capId") == capId }?.s("title")).also { owner.list("capSuggestions") += it }
private fun suggestionsOf(a: Account, capId: String?) =
    a.list("capSuggestions").filter { (capId == null || it.s("capId") == capId) && it["settled"] == null }

/** What a cap writer keeps of what [account] told it (kept with Chief's other notes, so chief_forget withdraws it). */
fun writerRemembers(account: Account, about: String, words: String, saidBy: String = "person"): JsonObject =
    co("handle" to "o/" + ulid().lowercase(), "text" to "$about: $words", "about" to about, "value" to words.take(200), "words" to words,
        "saidBy" to saidBy, "line" to "$about: ${words.take(200)}", "at" to capNow(), "writer" to true).also { account.list("notes") += it }

/** The fact about [about] that cap writers remember for [account], if any. */
private fun writerFact(account: Account, about: String) =
    account.list("notes").lastOrNull { it.b("writer") == true && it.s("about") == about && it["withdrawn"] == null }

/** What a cap writer learns from [words]: a time zone ("Europe/Paris") or a meeting length ("30 minutes") they give,
 *  kept in place of what it remembered of the same (see [writerRemembers]). */
private fun writerLearns(account: Account, words: String): List<JsonObject> = listOfNotNull(
    Regex("""\b[A-Z][a-z]+/[A-Z][A-Za-z_]+\b""").find(words)?.let { "Time zone" to it.value },
    Regex("""\b\d+\s*(minutes?|mins?|hours?)\b""", RegexOption.IGNORE_CASE).find(words)?.let { "Meeting length" to it.value },
).filter { (about, value) -> writerFact(account, about)?.s("value") != value }.map { (about, value) ->
    writerFact(account, about)?.let { old -> account.list("notes").swap(old) { this["withdrawn"] = "changed" } }
    writerRemembers(account, about, value)
}

/** The facts a writing used from memory besides those it just [learned]. */
private fun usedFacts(account: Account, learned: List<JsonObject>) = listOf("Time zone", "Meeting length")
    .mapNotNull { writerFact(account, it) }.filter { f -> learned.none { it.s("handle") == f.s("handle") } }.map { co("line" to it.s("line")) }

/** A version Chief drafted from [request], titled [title]; gives its id. */
private fun authorDraft(account: Account, title: String, request: String): String =
    ulid().also { account.list("capVersions") += co("versionId" to it, "title" to title, "request" to request) }

/** The program of the version [versionId]: one written by hand (under "proxies"), else the one Chief wrote for a
 *  cap or draft, whose manifest says what the cap was made for. Gives it with its proxy, or null. */
private fun programOf(a: Account, versionId: String): JsonObject? {
    a.list("proxies").forEach { p ->
        (p["versions"] as JsonArray).map { it as JsonObject }.firstOrNull { it.s("versionId") == versionId }
            ?.let { return JsonObject(it + co("proxyId" to p.s("proxyId"))) }
    }
    val (title, summary) = a.list("capVersions").firstOrNull { it.s("versionId") == versionId }?.let { it.s("title") to it.s("request") }
        ?: caps(a).firstOrNull { it.s("versionId") == versionId }?.let { it.s("title") to it.s("summary") } ?: return null
    val manifest = co("capbox" to "proxy/1", "name" to title!!.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_').take(40),
        "title" to title, "summary" to summary, "operations" to co("ask" to co("summary" to summary,
            "input" to co("properties" to co("question" to co("type" to "string")), "required" to listOf("question")))))
    return co("versionId" to versionId, "manifest" to manifest, "source" to "", "specHash" to sha256(manifest.toString()))
}

/** What the stand-in can tell of running [operation] of [program] with [input], without running it: the input's
 *  missing required fields, else a result shaped as the manifest says it returns. */
private fun wouldRun(program: JsonObject, operation: String?, input: JsonObject): Pair<String?, JsonElement?> {
    val manifest = program["manifest"] as JsonObject
    val spec = operation?.let { ((manifest["operations"] as? JsonObject)?.get(it)) as? JsonObject } ?: manifest
    val missing = ((spec["input"] as? JsonObject)?.get("required") as? JsonArray ?: JsonArray(emptyList()))
        .map { (it as JsonPrimitive).content }.filter { it !in input }
    if (missing.isNotEmpty()) return "The input needs ${missing.joinToString()}." to null
    val returns = (spec["returns"] as? JsonObject)?.get("properties") as? JsonObject ?: return null to null
    return null to JsonObject(returns.mapValues { val v = it.value
        when ((v as? JsonObject).s("type")) { "number", "integer" -> JsonPrimitive(0); "boolean" -> JsonPrimitive(true)
            "array" -> JsonArray(emptyList()); "object" -> JsonObject(emptyMap()); else -> JsonPrimitive("(${(v as? JsonObject).s("description") ?: it.key})") }
    })
}

/** A change Chief wrote, with what its cap offers now and what it would offer after it. */
private fun changeView(a: Account, version: JsonObject) = JsonObject(version + co(
    "before" to co("summary" to caps(a).firstOrNull { it.s("capId") == version.s("capId") }?.s("summary")), "after" to co("summary" to version.s("changes"))))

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

    // The list. Made caps come from chief_list and must also be in the directory's caps.
    tools["chief_list"] = { call ->
        co("caps" to caps(call.account).map { c ->
            co("capId" to c.s("capId"), "state" to c.s("state"), "title" to c.s("title"), "label" to c.s("label"),
                "goal" to c.s("summary"), "expiresAt" to listedEnd(c), "madeByYou" to true, "favorite" to (c.b("favorite") == true))
        }, "proxies" to call.account.list("proxies"))
    }
    // "granted": caps others granted this person over their memory (Memory's "Shared with you"); none are granted here.
    tools["chief_held_cap_list"] = { call -> co("held" to call.account.list("heldCaps"), "granted" to call.account.list("grantedCaps")) }
    // The caps this person may call: their own live ones, each with what it does.
    tools["chief_caps"] = { call ->
        co("caps" to caps(call.account).filter(::live).map { c ->
            co("capId" to c.s("capId"), "id" to c.s("capId"), "title" to c.s("title"), "name" to c.s("label"), "from" to "You",
                "expiresAt" to c.s("expiresAt"), "turnsLeft" to c["turns"],
                "operations" to listOf(co("op" to "ask", "does" to c.s("summary"))))
        })
    }
    tools["chief_author_run_list"] = { call ->
        co("runs" to call.account.list("capRuns").filter { it.s("status") !in setOf("made", "dismissed") && it["answeredBy"] == null }.map { r ->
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

    // One cap.
    tools["chief_show_cap"] = { call ->
        val cap = capOf(call)
        val url = "${server.origin}/c/${cap.s("capId")}"
        co("cap" to co("shareUrl" to url, "qrText" to url, "prompt" to "Ask for ${cap.s("title")} at $url"), "qrPngBase64" to qrPngBase64(url))
    }
    tools["chief_cap_show"] = { call -> page(call.account, capOf(call)) }
    tools["chief_cap_suggestion_list"] = { call -> co("suggestions" to suggestionsOf(call.account, call.string("capId"))) }
    tools["chief_cap_suggestion_dismiss"] = { call ->
        val s = suggestionsOf(call.account, null).firstOrNull { it.s("id") == call.need("suggestionId") }
            ?: throw Refusal(404, "not_found", "There is no such suggestion.")
        call.account.list("capSuggestions").swap(s) { this["settled"] = "dismissed" }
        co("suggestionId" to s.s("id"), "dismissed" to true)
    }
    tools["chief_cap_favorite"] = { call ->
        val cap = capOf(call)
        val favorite = call.b("favorite") == true
        caps(call.account).swap(cap) { this["favorite"] = favorite }
        co("capId" to cap.s("capId"), "favorite" to favorite)
    }

    // The examples. The stand-in's gallery keeps two that need no key, each asking its questions in turn; the
    // last answer drafts a version from the answers (as Chief would adapt the template), which chief_make_cap makes.
    tools["chief_cap_gallery"] = { call ->
        val q = call.string("q") ?: ""
        val category = call.string("category")
        val found = gallery.filter { (t, _) -> t.s("title")!!.contains(q, ignoreCase = true) && (category == null || t.s("category") == category) }.map { (t, _) ->
            examplesNeed[t.s("id")]?.let { service ->
                val ready = keysFor(call.account, service).isNotEmpty()
                JsonObject(t + co("ready" to ready, (if (ready) "keys" else "needs") to listOf("Google")))
            } ?: t
        }
        co("q" to q, "category" to category, "all" to (call.b("all") == true), "categories" to gallery.map { it.first.s("category") }.distinct(),
            "ready" to found.filter { it.b("ready") == true }, "connect" to found.filter { it.b("ready") != true }, "total" to found.size)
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
                val version = co("versionId" to ulid(), "title" to template.s("title"), "request" to answered.joinToString("; ") { "${it.s("ask")} ${it.s("words")}" },
                    "keyId" to keys?.let { ks -> (ks.firstOrNull { it.s("id") == talk.s("keyId") } ?: ks.singleOrNull())?.s("id") })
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

    // Try a cap's form, ask it questions as a guest would, mark answers fine. The stand-in runs no program:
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

    // An admin's publish asked with "hold" is held 8 s (Undo takes it back), then stands; a member's publish is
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

    // Chief writes a cap from the person's words. The stand-in's "Chief" drafts at once: the run shows a preview
    // titled by the label (else the words) on its first read. Its writer remembers a time zone or a meeting length the
    // words give; a cap to book time whose words and memory give no meeting length asks for one first.
    tools["chief_cap_author"] = { call ->
        val request = call.need("request")
        val remembered = writerLearns(call.account, request)
        val asks = Regex("book|meet", RegexOption.IGNORE_CASE).containsMatchIn(request) && writerFact(call.account, "Meeting length") == null
        val run = co("runId" to ulid(), "status" to if (asks) "question" else "preview", "request" to request, "startedAt" to capNow(),
            "label" to call.string("label"), "remembered" to remembered, "usedFacts" to if (asks) null else usedFacts(call.account, remembered),
            "versionId" to if (asks) null else authorDraft(call.account, call.string("label") ?: request.take(60), request),
            "sessionId" to if (asks) ulid() else null, "question" to if (asks) "How long should each meeting be?" else null)
        call.account.list("capRuns") += run
        co("runId" to run.s("runId"), "status" to "running")
    }
    // An answer to the run's question goes on in a new run, which drafts with it; the writer remembers the answer.
    tools["chief_cap_answer"] = { call ->
        val runs = call.account.list("capRuns")
        val asked = runs.firstOrNull { it.s("sessionId") == call.need("sessionId") && it.s("status") == "question" && it["answeredBy"] == null }
            ?: throw Refusal(404, "not_found", "Nothing waits on that answer.")
        val answer = call.need("answer")
        val remembered = listOf(writerRemembers(call.account, "Meeting length", answer))
        val request = "${asked.s("request")} (each meeting: $answer)"
        val run = co("runId" to ulid(), "status" to "preview", "request" to request, "startedAt" to capNow(), "continues" to asked.s("runId"),
            "label" to asked.s("label"), "remembered" to remembered,
            "versionId" to authorDraft(call.account, asked.s("label") ?: asked.s("request")!!.take(60), request))
        runs.swap(asked) { this["answeredBy"] = run.s("runId") }
        runs += run
        co("runId" to run.s("runId"), "status" to "running")
    }
    fun run(call: ToolCall) = call.account.list("capRuns").firstOrNull { it.s("runId") == call.need("runId") }
        ?: throw Refusal(404, "not_found", "There is no such run.")
    tools["chief_author_run_show"] = { call ->
        val run = run(call)
        val version = run.s("versionId")?.let { id -> call.account.list("capVersions").first { it.s("versionId") == id } }
        val answer = when {
            run.s("status") == "stopped" -> null
            run.s("status") == "question" -> co("status" to "question", "sessionId" to run.s("sessionId"), "question" to run.s("question"))
            run.s("changing") != null -> co("status" to "written", "change" to changeView(call.account, version!!))
            else -> co("status" to "preview", "versionId" to version!!.s("versionId"),
                "preview" to co("title" to version.s("title"), "summary" to version.s("request")))
        }?.let { JsonObject(it + co("remembered" to run["remembered"], "usedFacts" to run["usedFacts"])) }
        co("run" to co("runId" to run.s("runId"), "status" to run.s("status"), "live" to false, "startedAt" to run.s("startedAt"),
            "continues" to run.s("continues"), "answer" to answer,
            "lines" to listOf(co("text" to (run.s("question")?.let { "Asked: $it" } ?: "Wrote it for: ${run.s("request")}"), "tone" to "done"))))
    }
    // A run still writing stops; one that ended stays as it ended.
    tools["chief_author_run_stop"] = { call ->
        val run = run(call)
        val writing = run.s("status") == "running"
        if (writing) call.account.list("capRuns").swap(run) { this["status"] = "stopped" }
        co("runId" to run.s("runId"), "stopped" to writing)
    }
    tools["chief_author_run_dismiss"] = { call ->
        val run = run(call)
        call.account.list("capRuns").swap(run) { this["status"] = "dismissed" }
        co("runId" to run.s("runId"), "dismissed" to true, "stopped" to (run.s("status") == "running"))
    }
    // A run cut off before it ended goes on in a new run, from the same words.
    tools["chief_author_run_pick_up"] = { call ->
        val old = run(call)
        if (old.s("status") != "interrupted") throw Refusal(409, "conflict", "Only a run that was cut off is picked up.")
        val run = JsonObject(old + co("runId" to ulid(), "status" to if (old.s("versionId") == null) "question" else "preview",
            "startedAt" to capNow(), "continues" to old.s("runId")))
        call.account.list("capRuns").swap(old) { this["answeredBy"] = run.s("runId") }
        call.account.list("capRuns") += run
        co("runId" to run.s("runId"), "status" to "running")
    }
    tools["chief_make_cap"] = { call ->
        val version = call.account.list("capVersions").firstOrNull { it.s("versionId") == call.need("versionId") }
            ?: throw Refusal(404, "not_found", "There is no such draft.")
        val seconds = (call.args["ttlSeconds"] as? JsonPrimitive)?.content?.toLongOrNull()
        val cap = madeCap(call.account, call.string("label") ?: version.s("title")!!, version.s("request")!!, seconds)
        // A cap made to use a connection stops with it (Keys.kt's chief_key_remove).
        version.s("keyId")?.let { k -> caps(call.account).swap(cap) { this["keyId"] = k } }
        call.account.list("capRuns").filter { it.s("versionId") == version.s("versionId") }
            .forEach { r -> call.account.list("capRuns").swap(r) { this["status"] = "made" } }
        co("status" to "shared", "cap" to co("capId" to cap.s("capId")))
    }

    // A program the person writes is kept as a draft version of its proxy (by the manifest's name). The stand-in
    // runs no programs: it checks only that the manifest names the program.
    tools["chief_draft"] = { call ->
        val manifest = call.args["manifest"] as? JsonObject ?: throw Refusal(400, "invalid_input", "manifest is needed.")
        val name = manifest.s("name") ?: throw Refusal(400, "invalid_input", "The manifest needs a name.")
        val proxies = call.account.list("proxies")
        val old = proxies.firstOrNull { it.s("name") == name }
        val versions = ((old?.get("versions") as? JsonArray)?.toList() ?: emptyList())
        val source = call.string("source") ?: ""
        val version = co("versionId" to ulid(), "version" to versions.size + 1, "status" to "draft", "ok" to true, "manifest" to manifest,
            "source" to source, "specHash" to sha256(manifest.toString() + source))
        val proxy = co("proxyId" to (old?.s("proxyId") ?: ulid()), "name" to name, "title" to manifest.s("title"), "status" to "active",
            "versions" to versions + version)
        if (old == null) proxies += proxy else proxies.swap(old) { putAll(proxy) }
        co("ok" to true, "errors" to emptyList<Any>(), "warnings" to emptyList<Any>(), "versionId" to version.s("versionId"),
            "proxyId" to proxy.s("proxyId"), "proxyName" to name, "version" to versions.size + 1, "status" to "draft")
    }

    // A dry run. The stand-in runs no program: it checks the input against the manifest's required fields and,
    // when they are there, answers that it made no calls and returned what the manifest says it returns.
    fun program(call: ToolCall) = programOf(call.account, call.need("versionId")) ?: throw Refusal(404, "not_found", "There is no such version.")
    fun input(call: ToolCall) = call.args["input"] as? JsonObject ?: JsonObject(emptyMap())
    tools["chief_dry_run"] = { call ->
        val (error, result) = wouldRun(program(call), call.string("operation"), input(call))
        co("ok" to (error == null), "operation" to call.string("operation"), "input" to input(call), "calls" to emptyList<Any>(),
            "error" to error, "result" to result)
    }
    // A run for real: the stand-in reaches no service, so it goes as far as a dry run does.
    tools["chief_version_test"] = { call ->
        val (error, result) = wouldRun(program(call), call.string("operation"), input(call))
        co("status" to if (error == null) 200 else 422, "calls" to emptyList<Any>(),
            "result" to co("ok" to (error == null), "result" to result, "error" to error))
    }
    // The cases of a suite, each step checked as a dry run is.
    tools["chief_verify_cap"] = { call ->
        val program = program(call)
        val cases = ((call.args["suite"] as? JsonObject)?.get("cases") as? JsonArray)?.map { it as JsonObject }
            ?: throw Refusal(400, "invalid_input", "The suite needs its cases.")
        val steps = cases.flatMap { c -> (c["steps"] as? JsonArray).orEmpty().map { c.s("id") to (it as JsonObject) } }
        val failed = steps.filter { (_, step) -> wouldRun(program, step.s("operation"), step["input"] as? JsonObject ?: JsonObject(emptyMap())).first != null }.map { it.first }
        co("ok" to (cases.isNotEmpty() && failed.isEmpty()), "executionId" to ulid(),
            "coverage" to cases.associate { c -> c.s("id") to if (c.s("id") in failed) "failed" else "passed" },
            "checked" to co("versionId" to program.s("versionId"), "specHash" to program.s("specHash")),
            "work" to co("steps" to steps.size, "calls" to 0, "durationMs" to 0), "traces" to emptyList<Any>())
    }
    tools["chief_cap_implementation"] = { call ->
        val versionId = call.string("capId")?.let { capOf(call).s("versionId") } ?: call.need("versionId")
        val program = programOf(call.account, versionId) ?: throw Refusal(404, "not_found", "There is no such version.")
        JsonObject(program + co("capId" to call.string("capId"), "bindings" to emptyMap<String, String>(), "dependencies" to emptyList<Any>()))
    }
    tools["chief_proxy_update"] = { call ->
        val proxies = call.account.list("proxies")
        val proxy = proxies.firstOrNull { it.s("proxyId") == call.need("proxyId") } ?: throw Refusal(404, "not_found", "There is no such program.")
        val now = proxies.swap(proxy) { this["status"] = if (call.b("enabled") == true) "active" else "disabled" }
        co("proxy" to co("id" to now.s("proxyId"), "status" to now.s("status"), "name" to now.s("name")))
    }

    // Settings.
    tools["chief_cap_update"] = { call ->
        val cap = capOf(call)
        val args = call.args
        caps(call.account).swap(cap) {
            args["askBefore"]?.let { this["askBefore"] = it }
            args["runsPerHour"]?.let { this["runsPerHour"] = it }
            args["turns"]?.let { t ->
                remove("turns"); remove("ownTurns")
                if ((t as? JsonPrimitive)?.content == "unlimited") this["ownTurns"] = "unlimited" else if (t != JsonNull) this["turns"] = t
            }
            if (args.containsKey("expiresAt")) this["expiresAt"] = null
            call.string("extend")?.let { span ->
                val from = cap.s("expiresAt")?.let(Instant::parse) ?: Instant.now()
                this["expiresAt"] = from.plusSeconds(if (span == "week") 604800 else 2592000).toString()
            }
        }
        co("capId" to cap.s("capId"), "ok" to true)
    }

    // A share link; whoever opens it and gives a name is a person on it (see [guestOpensShare]).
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
        // The conversation list's guests are the cap's people let in.
        changed(call.server, call.account, "directory", "directory.guests")
        co("introductionId" to p.s("introductionId"), "status" to if (admit) "open" else "declined")
    }

    // Chief writes a change in the person's words (at once, here); it waits on the cap until applied or discarded.
    // A suggestion it was written from stays open until the change is applied.
    tools["chief_cap_change"] = { call ->
        val cap = capOf(call)
        // A change from a suggestion is written from the suggestion's words.
        val used = call.string("suggestionId")?.let { id -> suggestionsOf(call.account, cap.s("capId")).firstOrNull { it.s("id") == id } }
        val version = co("versionId" to ulid(), "capId" to cap.s("capId"), "title" to cap.s("title"), "request" to call.need("request"),
            "changes" to (used?.s("words") ?: call.need("request")), "createdAt" to capNow(), "status" to "pending", "suggestionId" to call.string("suggestionId"))
        call.account.list("capVersions") += version
        val run = co("runId" to ulid(), "status" to "changed", "request" to call.need("request"), "startedAt" to capNow(),
            "versionId" to version.s("versionId"), "changing" to cap.s("capId"))
        call.account.list("capRuns") += run
        co("runId" to run.s("runId"), "status" to "running")
    }
    fun change(call: ToolCall) = call.account.list("capVersions").firstOrNull {
        it.s("versionId") == call.need("versionId") && it.s("capId") == call.need("capId") && it.s("status") == "pending"
    } ?: throw Refusal(404, "not_found", "There is no such change.")
    tools["chief_cap_change_show"] = { call ->
        val v = change(call)
        co("change" to changeView(call.account, v), "suggestions" to call.account.list("capSuggestions").filter { it.s("id") == v.s("suggestionId") })
    }
    tools["chief_cap_change_apply"] = { call ->
        val v = change(call)
        call.account.list("capVersions").swap(v) { this["status"] = "applied" }
        suggestionsOf(call.account, v.s("capId")).firstOrNull { it.s("id") == v.s("suggestionId") }?.let { s -> call.account.list("capSuggestions").swap(s) { this["settled"] = "used" } }
        caps(call.account).swap(capOf(call)) { this["versionId"] = v.s("versionId"); this["summary"] = v.s("changes") }
        co("cap" to co("capId" to v.s("capId"), "versionId" to v.s("versionId")))
    }
    tools["chief_cap_change_discard"] = { call ->
        call.account.list("capVersions").swap(change(call)) { this["status"] = "discarded" }
        co("status" to "discarded")
    }

    // What cap writers remember.
    tools["chief_cap_memory"] = { call ->
        co("facts" to call.account.list("notes").filter { it.b("writer") == true && it["withdrawn"] == null })
    }
    tools["chief_cap_memory_save"] = { call ->
        val about = call.need("about")
        val notes = call.account.list("notes")
        notes.filter { it.s("about") == about && it["withdrawn"] == null }.forEach { n -> notes.swap(n) { this["withdrawn"] = "changed" } }
        co("line" to writerRemembers(call.account, about, call.need("words")).s("line"))
    }

    // What others do, for the driver's `as` action: a guest opens a cap's share link; Chief (or a guest) suggests a change.
    fun capNamed(p: Party) = caps(p.me).lastOrNull { it.s("title") == p.words.firstOrNull() }
        ?: error("${p.me.email} has no cap called “${p.words.firstOrNull()}”")
    server.others["opens-share"] = { p ->
        val cap = capNamed(p)
        guestOpensShare(p.me, cap.s("capId")!!, p.who.substringBefore('@').replaceFirstChar { it.uppercase() })
        "${p.who} opened the share link of ${cap.s("title")} and waits to be let in."
    }
    server.others["suggests"] = { p ->
        val cap = capNamed(p)
        val words = p.words.drop(1).joinToString(" ").ifBlank { error("suggests needs the cap's title, then the words") }
        // Chief writes its suggestion from what a guest asked of the cap (the app names each suggestion by its guest): the one let in last.
        val guest = if (p.who != "Chief") p.who.substringBefore('@').replaceFirstChar { it.uppercase() }
            else p.me.list("capGuests").lastOrNull { it.s("capId") == cap.s("capId") && it.s("status") == "open" }?.s("name")
        chiefSuggests(p.me, cap.s("capId")!!, words, guest)
        "${p.who} suggested for ${cap.s("title")}: $words"
    }

    // Take back; keep or forget a cap someone gave.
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
