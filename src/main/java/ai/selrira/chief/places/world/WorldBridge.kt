/*
 * WorldBridge admits text frames from the world page and builds the frames sent back to it. read
 * checks a frame in this order: its size with utf8Bytes, its bracket depth with shallow, then a
 * strict parse, the envelope's exact keys, its version, its type and its id. It then passes the
 * body to message, which decodes each type with the small readers text, hex64, number, whole and
 * count, and with target and positions. Writer keeps one counter, sent, across all its calls, and
 * every outgoing frame passes through its envelope method, which mints the id and applies the same
 * byte bound. account, label and resolve look up rows in a scene or land object, and script wraps
 * a finished envelope as a call into the page.
 */
package ai.selrira.chief.places.world

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.abs
import kotlin.math.round

/**
 * The bridge between the app and the world page (chief.world/1): it reads, bounds and
 * writes envelopes, and it decides where a target the page asks to open may go.
 *
 * - Only a `people.direct` row resolves to an account or to its own web address.
 * - Only [WorldIds.sameSitePath] addresses become web targets.
 */
object WorldBridge {

    /** Strict on purpose: a frame that does not parse exactly is refused. */
    @JvmField
    val strict: Json = Json { isLenient = false; ignoreUnknownKeys = false }

    /**
     * Admit one envelope — or refuse it, with a reason.
     *
     * Size and nesting depth are checked before any byte is parsed, since stack depth is
     * the one cost a size check cannot see.
     */
    fun read(text: String): WorldPageRead {
        // The character count is tested first because it is cheap, and each UTF-16 unit costs at
        // least one UTF-8 byte, so any text longer than 4,000,000 units is surely too large
        // without walking it.
        if (text.length > 4_000_000 ||
            utf8Bytes(text) > 4_000_000
        ) return WorldPageRead.Rejected("larger than a message may be")
        // Runs on the raw text before parsing, so a frame such as seventeen nested opening
        // brackets is refused before the parser ever recurses into it.
        if (!shallow(text)) return WorldPageRead.Rejected("nested deeper than a message is")

        // Either exception from the parser becomes the same Rejected result, so malformed input
        // never escapes read as a throw.
        val root = try {
            strict.parseToJsonElement(text)
        } catch (_: SerializationException) {
            return WorldPageRead.Rejected("not JSON")
        } catch (_: IllegalArgumentException) {
            return WorldPageRead.Rejected("not JSON")
        }
        val envelope = root as? JsonObject ?: return WorldPageRead.Rejected("not an object")
        // Set equality ignores key order but refuses any extra or missing key. An envelope that
        // also carries a "meta" key is therefore not an envelope.
        if (envelope.keys != setOf("chiefWorld", "type", "id", "body")) {
            return WorldPageRead.Rejected("not an envelope")
        }
        // Because whole reads through number, a JSON 1 or 1.0 passes, while the string "1" is
        // refused, since number never coerces strings.
        whole(envelope["chiefWorld"])?.takeIf { it == 1L }
            ?: return WorldPageRead.Rejected("another bridge version")

        // The id bound of 1 to 64 characters matches the bound that Writer.envelope asserts on the
        // ids it mints.
        val type = text(envelope["type"], 1, 40) ?: return WorldPageRead.Rejected("no type")
        val id = text(envelope["id"], 1, 64) ?: return WorldPageRead.Rejected("no id")
        val body = envelope["body"] as? JsonObject ?: return WorldPageRead.Rejected("no body")

        // This runs only when the body has exactly the ready keys. A protocol of 2 returns
        // ProtocolMismatch, a protocol of 1 falls through to message to check the renderer, and
        // any other body shape is left for message to reject.
        if (type == "ready" && body.keys == setOf("protocol", "renderer")) {
            // A ready frame of another protocol is a mismatch, not a broken frame.
            whole(body["protocol"])?.takeIf { it == 1L }
                ?: return WorldPageRead.ProtocolMismatch
        }
        // An unknown type also lands here, because message returns null for it, for example "a
        // ping that breaks its schema".
        val message = message(type, id, body)
            ?: return WorldPageRead.Rejected("a $type that breaks its schema")
        return WorldPageRead.Admitted(message).also {
            // This holds because every message branch passes the envelope's id as its first
            // argument.
            check(ContractKind.POSTCONDITION, it.message.id == id) { "the message keeps its envelope's id" }
        }
    }

    /** Serializes envelopes for the page (chief.world/1), each with the next id. */
    class Writer {

        /**
         * Counts the ids minted so far. It is advanced even when envelope then returns null for
         * size, so a refused frame still uses up an id.
         */
        @JvmField
        var sent = 0L

        /**
         * One scene: the edition, the text, the land, the state, the host.
         * Null when it would exceed the size bound.
         */
        fun scene(
            edition: JsonObject,
            text: JsonObject,
            land: JsonObject?,
            state: WorldSceneState,
            host: WorldHostInfo,
        ): String? {
            // The schema must be a JSON string exactly equal to the constant. A numeric or missing
            // schema fails the precondition.
            pre(
                (edition["schema"] as? JsonPrimitive)?.takeIf { it.isString }?.content == "chief.world.edition/1",
            ) { "an edition as edge serves it" }
            return envelope(
                "scene",
                buildJsonObject {
                    put("edition", edition)
                    put("text", text)
                    // The key is always written, as JSON null when there is no land. This keeps
                    // the scene body's key set fixed.
                    put("land", land ?: JsonNull)
                    put(
                        "state",
                        buildJsonObject {
                            put("view", JsonPrimitive(state.view))
                            // Follows the same rule as land: a null selection is written as an
                            // explicit JSON null rather than omitted.
                            put("selected", state.selected?.let { JsonPrimitive(it) } ?: JsonNull)
                            put("query", JsonPrimitive(state.query))
                            put("context", state.context?.let { JsonPrimitive(it) } ?: JsonNull)
                        },
                    )
                    put(
                        "host",
                        buildJsonObject {
                            // The platform is fixed here and does not come from host.
                            put("platform", JsonPrimitive("android"))
                            put("appVersion", JsonPrimitive(host.appVersion))
                            put("locale", JsonPrimitive(host.locale))
                        },
                    )
                },
            )
        }

        /** Tells the page that the scene at [revision] still holds. */
        fun unchanged(revision: String, observedAt: String, expiresAt: String): String? {
            // Only the revision is checked. observedAt and expiresAt are passed through as given.
            pre(WorldIds.hex64.matches(revision)) { "a revision" }
            return envelope(
                "scene.unchanged",
                buildJsonObject {
                    put("revision", JsonPrimitive(revision))
                    put("observedAt", JsonPrimitive(observedAt))
                    put("expiresAt", JsonPrimitive(expiresAt))
                },
            )
        }

        fun withheld(reason: String, words: String): String? {
            // The word bounds of 1 to 300 characters match those that message applies to an
            // incoming error's words.
            pre(reason in setOf("expired", "signed_out", "unavailable") && words.length in 1..300) {
                "a reason the page knows, in words it shows"
            }
            return envelope(
                "scene.withheld",
                buildJsonObject {
                    put("reason", JsonPrimitive(reason))
                    put("words", JsonPrimitive(words))
                },
            )
        }

        /** Answers a focus request; `about`, when given, is carried in the text object. */
        fun focusAnswer(requestId: String, focus: JsonObject, about: String?): String? {
            // Mirrors the 1 to 64 character bound that message applies to an incoming
            // focus.request's requestId.
            pre(requestId.length in 1..64) { "the page's request" }
            return envelope(
                "focus.answer",
                buildJsonObject {
                    put("requestId", JsonPrimitive(requestId))
                    put("focus", focus)
                    // When about is null, the text key holds JSON null rather than an empty
                    // object.
                    put("text", about?.let { buildJsonObject { put("about", JsonPrimitive(it)) } } ?: JsonNull)
                },
            )
        }

        fun focusError(requestId: String, code: String, words: String, retryable: Boolean): String? {
            // The code must match WorldIds.word, unlike incoming error codes, which are limited to
            // a fixed set of three.
            pre(requestId.length in 1..64 && code.matches(WorldIds.word) && words.length in 1..300) {
                "a failure the page can show"
            }
            return envelope(
                "focus.error",
                buildJsonObject {
                    put("requestId", JsonPrimitive(requestId))
                    put("code", JsonPrimitive(code))
                    put("words", JsonPrimitive(words))
                    put("retryable", JsonPrimitive(retryable))
                },
            )
        }

        /** Selects [subject] on the map, or clears the selection when it is null. */
        fun select(subject: String?): String? {
            // Applies the same WorldIds.selection test that message applies to an incoming select,
            // so the app sends only subjects it would also accept.
            pre(subject == null || WorldIds.selection(subject)) { "a selection the map draws" }
            return envelope(
                "select",
                buildJsonObject { put("subject", subject?.let { JsonPrimitive(it) } ?: JsonNull) },
            )
        }

        /**
         * Produces an empty body, for example {"chiefWorld":1,"type":"back","id":"a7","body":{}}.
         */
        fun back(): String? = envelope("back", buildJsonObject {})

        fun theme(theme: WorldTheme): String? = envelope(
            "theme",
            buildJsonObject {
                // The booleans are written as words: dark becomes "dark" and highContrast false
                // becomes "standard".
                put("scheme", JsonPrimitive(if (theme.dark) "dark" else "light"))
                put("contrast", JsonPrimitive(if (theme.highContrast) "high" else "standard"))
                put("reducedMotion", JsonPrimitive(theme.reducedMotion))
                put("textScale", JsonPrimitive(theme.textScale))
            },
        )

        fun insets(insets: WorldInsets): String? = envelope(
            "insets",
            buildJsonObject {
                put("top", JsonPrimitive(insets.top))
                put("right", JsonPrimitive(insets.right))
                put("bottom", JsonPrimitive(insets.bottom))
                put("left", JsonPrimitive(insets.left))
                put("sheet", JsonPrimitive(insets.sheet))
            },
        )

        /** Mint the next id and serialize, or null when the bound would be exceeded. */
        fun envelope(type: String, body: JsonObject): String? {
            // The counter is incremented before use, so the first envelope gets "a1". Even at the
            // Long bounds, "a" plus at most 20 characters stays within the 64-character post
            // below.
            sent += 1
            val id = "a$sent"
            // buildJsonObject keeps insertion order, so the keys are always written as chiefWorld,
            // type, id, body, and toString gives the serialized text.
            val text = buildJsonObject {
                put("chiefWorld", JsonPrimitive(1))
                put("type", JsonPrimitive(type))
                put("id", JsonPrimitive(id))
                put("body", body)
            }.toString()
            // Uses the same 4,000,000-byte bound that read applies, so the page never receives a
            // frame this bridge would refuse.
            if (utf8Bytes(text) > 4_000_000) return null
            post(id.length <= 64) { "an envelope id within its bound" }
            return text
        }
    }

    /**
     * One received envelope, decoded by its own schema — or `null` when the body breaks it
     * (a missing key, a wrong type, an unknown key, a value out of bounds).
     */
    fun message(type: String, id: String, body: JsonObject): WorldPageMessage? { return when (type) {

        "ready" -> if (body.keys != setOf("protocol", "renderer")) null else {
            // The protocol value is not read here. read checks it before calling, and this branch
            // checks only the renderer string.
            WorldPageMessage.Ready(id, text(body["renderer"], 1, 80) ?: return null)
        }

        "select" -> if (body.keys != setOf("subject")) null else {
            val subject = body["subject"]
            // An explicit null clears the selection. A missing subject cannot reach this point
            // because the key set was matched exactly.
            if (subject is JsonNull) {
                WorldPageMessage.Select(id, null)
            } else {
                WorldPageMessage.Select(id, text(subject, 1, 210)?.takeIf { WorldIds.selection(it) } ?: return null)
            }
        }

        "seen" -> if (body.keys != setOf("revision", "positions")) null else {
            WorldPageMessage.Seen(
                id = id,
                revision = hex64(body["revision"]) ?: return null,
                positions = if (body["positions"] is JsonNull) null else positions(body["positions"]) ?: return null,
            )
        }

        "focus.request" -> if (body.keys != setOf("requestId", "subject", "cursor")) null else {
            val requestId = text(body["requestId"], 1, 64) ?: return null
            // The subject is tested with WorldIds.subject, a different test from the
            // WorldIds.selection check used by select.
            val subject = text(body["subject"], 1, 210)?.takeIf { WorldIds.subject(it) } ?: return null
            // The cursor may be null or 1 to 400 characters. An empty string is refused, not read
            // as null.
            val cursor = if (body["cursor"] is JsonNull) null else text(body["cursor"], 1, 400) ?: return null
            WorldPageMessage.FocusRequest(id, requestId, subject, cursor)
        }

        "open" -> if (body.keys != setOf("target")) null else {
            // A non-object target, or one that target rejects, makes the whole open message null.
            WorldPageMessage.Open(id, target(body["target"] as? JsonObject ?: return null) ?: return null)
        }

        "drawn" -> if (body.keys != setOf("revision", "firstFrameMs", "readyMs")) null else {
            WorldPageMessage.Drawn(
                id = id,
                revision = hex64(body["revision"]) ?: return null,
                firstFrameMs = count(body["firstFrameMs"]) ?: return null,
                readyMs = count(body["readyMs"]) ?: return null,
            )
        }

        "back.state" -> if (body.keys != setOf("canGoBack", "depth")) null else {
            WorldPageMessage.BackState(
                id = id,
                canGoBack = (body["canGoBack"] as? JsonPrimitive)
                    ?.takeUnless { it.isString }?.booleanOrNull
                    ?: return null,
                depth = count(body["depth"]) ?: return null,
            )
        }

        "error" -> if (body.keys != setOf("code", "words")) null else {
            WorldPageMessage.Failed(
                id = id,
                code = text(body["code"], 1, 40)
                    ?.takeIf { it in setOf("scene_unreadable", "protocol_mismatch", "renderer_failed") }
                    ?: return null,
                words = text(body["words"], 1, 300) ?: return null,
            )
        }

        // Any other type is no message.
        else -> null
    } }

    /** A target the page asks to open, decoded by its kind — or null when it breaks it. */
    fun target(value: JsonObject): WorldOpen? {
        // The kind is read before any key-set check, so an unknown or non-string kind ends in null
        // either way.
        val kind = text(value["kind"], 1, 20) ?: return null
        // Each single-field kind needs exactly the keys kind and name, with a 1 to 500 character
        // value that also passes accept.
        fun one(name: String, accept: (String) -> Boolean): String? =
            if (value.keys != setOf("kind", name)) null else text(value[name], 1, 500)?.takeIf(accept)
        return when (kind) {
            "person" -> one("id") { WorldIds.person.matches(it) || WorldIds.user.matches(it) }?.let(WorldOpen::Person)
            "conversation" -> if (value.keys != setOf("kind", "id", "card")) null else {
                val id = text(value["id"], 1, 160)?.takeIf { WorldIds.conversation.matches(it) } ?: return null
                // The card key must be present but may be null or 0 to 160 characters. An empty
                // string becomes null below, so {"card":""} opens the conversation with no card.
                val card = if (value["card"] is JsonNull) null else text(value["card"], 0, 160) ?: return null
                WorldOpen.Conversation(id, card?.takeIf { it.isNotEmpty() })
            }
            "project" -> one("id") { WorldIds.project.matches(it) }?.let(WorldOpen::Project)
            "cap" -> one("id") { WorldIds.cap.matches(it) }?.let(WorldOpen::Cap)
            "space" -> one("id") { WorldIds.space.matches(it) }?.let(WorldOpen::Space)
            "wait" -> one("id") { WorldIds.wait.matches(it) }?.let(WorldOpen::Wait)
            "machine" -> one("id") { WorldIds.machine.matches(it) }?.let(WorldOpen::Machine)
            "agent" -> one("id") { WorldIds.agent.matches(it) }?.let(WorldOpen::Agent)
            "original" -> one("handle") { WorldIds.handle.matches(it) }?.let(WorldOpen::Original)
            "web" -> one("href") { WorldIds.sameSitePath(it) }?.let(WorldOpen::Web)
            else -> null
        }
    }

    /** The seen positions — null when they break their bounds. */
    fun positions(element: JsonElement?): JsonObject? {
        // The trailing underscore only keeps the name clear of the object keyword.
        val object_ = element as? JsonObject ?: return null
        if (object_.keys != setOf("layout", "places")) return null
        val layout = object_["layout"]
        // The layout may be JSON null or a 64-hex string, and nothing else.
        if (layout !is JsonNull && hex64(layout) == null) return null
        val places = object_["places"] as? JsonArray ?: return null
        // A list of 302 places is refused outright, before any entry is checked.
        if (places.size > 301) return null
        places.forEach { entry ->
            val place = entry as? JsonObject
            val id = text(place?.get("id"), 1, 210)
            val x = number(place?.get("x"))
            val y = number(place?.get("y"))
            val radius = number(place?.get("r"))
            // Each entry needs exactly the keys id, x, y and r. x and y must lie within -4 to 4
            // inclusive, and r must be greater than 0 and at most 1, so r = 0 is refused.
            val ok = place != null && place.keys == setOf("id", "x", "y", "r") &&
                id != null && (id == "capital" || WorldIds.place(id)) &&
                x != null && x in -4.0..4.0 && y != null && y in -4.0..4.0 &&
                radius != null && radius > 0.0 && radius <= 1.0
            // One bad entry refuses the whole positions object.
            if (!ok) return null
        }
        // Returns the very object that was checked, not a rebuilt one.
        return object_
    }

    /** The account id of the `people.direct` row with this id — else null. */
    fun account(scene: JsonObject?, person: String): String? {
        // A null scene or a missing people table yields null rather than a failure.
        val people = scene?.get("people") as? JsonObject
        val row = (people?.get("direct") as? JsonArray)
            ?.firstOrNull { text((it as? JsonObject)?.get("id"), 1, 200) == person }
        // userId has a tighter bound of 1 to 80 characters than the 200 allowed for the id match.
        val account = text((row as? JsonObject)?.get("userId"), 1, 80)?.takeIf { WorldIds.user.matches(it) }
        check(ContractKind.POSTCONDITION, account == null || WorldIds.user.matches(account)) { "an account id" }
        return account
    }

    /** The label this land gives a subject, joined on the id the scene gave it. */
    fun label(scene: JsonObject?, subject: String): String? {
        // A row matches on keys, or on fallback when one is given. The label must then be 1 to 160
        // characters.
        fun among(rows: JsonElement?, wanted: String, keys: String = "id", fallback: String? = null): String? {
            val row = (rows as? JsonArray)?.firstOrNull {
                val value = it as? JsonObject
                text(value?.get(keys), 1, 300) == wanted ||
                    fallback != null && text(value?.get(fallback), 1, 300) == wanted
            }
            return text((row as? JsonObject)?.get("label"), 1, 160)
        }
        scene ?: return null
        val people = scene["people"] as? JsonObject
        return when {
            subject == "capital" -> text((scene["capital"] as? JsonObject)?.get("label"), 1, 160)
            // For example, "coast:north" is looked up as key "north" in people.coast.
            subject.startsWith("coast:") ->
                among(people?.get("coast"), subject.removePrefix("coast:"), keys = "key")
            else -> among(scene["places"], subject)
                ?: among(scene["agents"], subject)
                ?: among(scene["machines"], subject)
                ?: among(people?.get("direct"), subject, fallback = "userId")
        }
    }

    /**
     * Where a target goes. A wait opens the conversation its record in the land's wait
     * table names, else its web page; a person opens its direct row's same-site href when
     * it has one; anything else stays as it is.
     */
    fun resolve(target: WorldOpen, land: JsonObject?): WorldOpen = when (target) {
        is WorldOpen.Wait -> {
            // A record matches only when its id is a JSON string equal to the target's id.
            val record = (land?.get("waits") as? JsonObject)?.get("records")?.let { records ->
                (records as? JsonArray)?.firstOrNull {
                    val entry = it as? JsonObject
                    (entry?.get("id") as? JsonPrimitive)?.takeIf { id -> id.isString }?.content == target.id
                }
            }
            val conversationId = text((record as? JsonObject)?.get("conversationId"), 1, 160)
                ?.takeIf { WorldIds.conversation.matches(it) }
            // Both helpers return the whole id when it has no colon. For example, "card:42" gives
            // prefix "card" and card id "42", and so opens Conversation(c, "42") or
            // /chat/cards/42.
            val cardId = target.id.substringAfter(':')
            when (target.id.substringBefore(':')) {
                "card" -> conversationId?.let { WorldOpen.Conversation(it, cardId) }
                    ?: WorldOpen.Web("/chat/cards/$cardId")
                "question" -> conversationId?.let { WorldOpen.Conversation(it, null) }
                    ?: WorldOpen.Web("/waiting")
                else -> WorldOpen.Web("/sharing/people")
            }
        }
        is WorldOpen.Person -> {
            // Matches either the row's id or its userId, taking the first row that does.
            val row = (land?.get("people") as? JsonObject)?.get("direct")?.let { direct ->
                (direct as? JsonArray)?.firstOrNull {
                    val entry = it as? JsonObject
                    text(entry?.get("id"), 1, 200) == target.id ||
                        text(entry?.get("userId"), 1, 200) == target.id
                }
            }
            // Without a same-site href of at most 500 characters, the Person target is returned
            // unchanged.
            text((row as? JsonObject)?.get("href"), 1, 500)
                ?.takeIf { WorldIds.sameSitePath(it) }
                ?.let { WorldOpen.Web(it) }
                ?: target
        }
        else -> target
    }

    /** The script that hands one serialized envelope to the page. */
    fun script(text: String): String {
        pre(text.isNotEmpty()) { "an envelope" }
        // U+2028 and U+2029 may stand raw in JSON but not in every script literal.
        val argument = JsonPrimitive(text).toString()
            .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
        // The result is a plain call expression on window.chiefWorld.
        return "window.chiefWorld.receive($argument)"
    }

    /** `false` when brackets outside strings nest deeper than 16. */
    internal fun shallow(text: String): Boolean {
        // escaped makes the character after a backslash inside a string inert, so a
        // backslash-escaped quote does not end the string.
        var depth = 0; var inString = false; var escaped = false
        for (character in text) {
            if (inString) when {
                escaped -> escaped = false
                character == '\\' -> escaped = true
                character == '"' -> inString = false
            } else when (character) {
                '"' -> inString = true
                '{', '[' -> if (++depth > 16) return false
                '}', ']' -> depth--
            }
        }
        return true
    }

    /** A JSON string within bounds, or null — never coerced. */
    fun text(element: JsonElement?, min: Int, max: Int): String? {
        val value = element as? JsonPrimitive
        if (value == null || !value.isString) return null
        // Length is counted in UTF-16 units, and a minimum of 0 admits the empty string. A JSON
        // number such as 5 is never turned into "5".
        return value.content.takeIf { it.length in min..max }
    }

    /** A 64-hex revision, or null. */
    fun hex64(element: JsonElement?): String? =
        text(element, 64, 64)?.takeIf { WorldIds.hex64.matches(it) }

    /** A finite JSON number, or null — a JSON string is never coerced into one. */
    fun number(element: JsonElement?): Double? {
        val value = element as? JsonPrimitive ?: return null
        // JSON null is a primitive whose isString is false, so it is excluded here by name.
        if (value.isString || element is JsonNull) return null
        // The bound removes both infinities and NaN, because NaN fails every comparison.
        return value.doubleOrNull?.takeIf { abs(it) <= Double.MAX_VALUE }
    }

    /** A whole number below 9e15 in magnitude, or null. */
    fun whole(element: JsonElement?): Long? {
        val value = number(element) ?: return null
        // The 9e15 bound stays below 2^53, where a double still holds every whole number exactly.
        // For example, 3.0 gives 3, while 3.5 and 1e16 give null.
        return value.toLong().takeIf { value == round(value) && abs(value) < 9_000_000_000_000_000.0 }
    }

    fun count(element: JsonElement?): Long? = whole(element)?.takeIf { it in 0..100_000_000 }

    /** The UTF-8 length of [text], a surrogate pair counting four bytes. */
    fun utf8Bytes(text: String): Int {
        // The total is summed as a Long so very long text cannot overflow while counting.
        var bytes = 0L
        var index = 0
        while (index < text.length) {
            val character = text[index]
            bytes += when {
                character < '\u0080' -> 1
                character < '\u0800' -> 2
                // A valid surrogate pair counts as four bytes and consumes both units. A lone
                // surrogate counts three, like other units from U+0800 up, so "é😀" counts 2 + 4 =
                // 6.
                character.isHighSurrogate() ->
                    if (index + 1 < text.length && text[index + 1].isLowSurrogate()) {
                        index++
                        4
                    } else {
                        3
                    }
                else -> 3
            }
            index++
        }
        // Clamped to the Int range before returning.
        val count = bytes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        // Each unit counts at least one byte and a pair counts four for two units, so the count
        // never falls below the length.
        check(ContractKind.POSTCONDITION, count >= text.length) { "every UTF-16 unit is at least one byte" }
        return count
    }
}
