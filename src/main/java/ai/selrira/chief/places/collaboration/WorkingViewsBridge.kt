package ai.selrira.chief.places.collaboration

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.world.WorldBridge
import ai.selrira.chief.places.world.WorldHostInfo
import ai.selrira.chief.places.world.WorldTheme
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.abs
import kotlin.math.floor

/**
 * The line between Chief and the working views' page: [read] admits one incoming
 * envelope at a time — a fixed name, a version, an id, and a body that breaks when its
 * shape breaks — and [Writer] frames what Chief sends back.
 *
 * [read] parses strictly: an unknown key anywhere fails the whole message.
 */
object WorkingViewsBridge {

    private val strict = Json {
        // Unknown keys and lenient syntax both break a message.
        ignoreUnknownKeys = false; isLenient = false
    }

    /** Parse one incoming envelope: size → depth → JSON → envelope shape → body shape, all or nothing. */
    fun read(text: String): WorkingPageRead {
        // The character count is a cheap first cut, but a UTF-16 unit can take up to three UTF-8
        // bytes, so the byte count is checked as well. The inbound bound, 4,000,000, sits below
        // the 5,000,000 the writer allows.
        if (text.length > 4_000_000 || WorldBridge.utf8Bytes(text) > 4_000_000)
            return WorkingPageRead.Rejected("larger than a message may be")
        // Depth before anything structural, so deep nesting never reaches the parser.
        if (!WorldBridge.shallow(text)) return WorkingPageRead.Rejected("nested deeper than a message is")
        // A top-level array or primitive parses but fails the cast to null, so it is rejected as
        // "not an object" rather than "not JSON".
        val envelope = try { strict.parseToJsonElement(text) as? JsonObject }
            catch (_: SerializationException) { return WorkingPageRead.Rejected("not JSON") }
            catch (_: IllegalArgumentException) { return WorkingPageRead.Rejected("not JSON") }
            ?: return WorkingPageRead.Rejected("not an object")
        // Step 2 — the envelope's shape.
        if (envelope.keys != setOf("chiefWorking", "type", "id", "body"))
            return WorkingPageRead.Rejected("not an envelope")
        // The envelope names its version before anything reads a type field.
        val version = whole(envelope["chiefWorking"])
        // The version must be the whole number 1. The string "1" fails, because whole refuses
        // strings, while 1.0 passes.
        if (version == null || version != 1L) return WorkingPageRead.Rejected("another bridge version")
        val type = text(envelope["type"], 1, 40)
            ?: return WorkingPageRead.Rejected("no type")
        val id = text(envelope["id"], 1, 64) ?: return WorkingPageRead.Rejected("no id")
        val body = envelope["body"] as? JsonObject ?: return WorkingPageRead.Rejected("no body")
        // Step 3 — a ready handshake with another protocol version gets its own reading.
        if (type == "ready" && body.keys == setOf("protocol", "renderer")) {
            val protocol = whole(body["protocol"])
            if (protocol != 1L) return WorkingPageRead.ProtocolMismatch
        }
        // Step 4 — the body's shape must match its type, field for field, bound for bound.
        val message = message(type, id, body)
            ?: return WorkingPageRead.Rejected("a $type that breaks its schema")
        // Step 5 — on admission the id IS the envelope's id, asserted before anything
        // takes the reading.
        return WorkingPageRead.Admitted(message)
            .also { check(ContractKind.POSTCONDITION, it.message.id == id) { "the message keeps its envelope's id" } }
    }

    /** Exactly-the-fields shapes for the inbound messages. */
    private fun message(type: String, id: String, body: JsonObject): WorkingPageMessage? = when (type) {
        "select" -> if (body.keys != setOf("item")) null
            else nullable(body["item"], WorkingViewsIds.item)?.let { WorkingPageMessage.Select(id, it.value) }
        "open" -> if (body.keys != setOf("item", "space")) null else {
            // A bare UUID is 36 characters, and with the "context:" prefix it is 8 + 36 = 44.
            val item = text(body["item"], 36, 44)
                ?.takeIf { WorkingViewsIds.item.matches(it) }
            // A ULID is always exactly 26 characters.
            val space = text(body["space"], 26, 26)?.takeIf { WorkingViewsIds.space.matches(it) }
            if (item != null && space != null) WorkingPageMessage.Open(id, item, space) else null
        }
        "next" -> if (body.keys != setOf("space")) null
            else nullable(body["space"], WorkingViewsIds.space)?.let { WorkingPageMessage.Next(id, it.value) }
        "zoom" -> if (body.keys != setOf("level")) null else {
            val level = body["level"]
            // An explicit JSON null clears the zoom. text() would refuse it, because JsonNull is
            // not a string.
            if (level is JsonNull) WorkingPageMessage.Zoom(id, null)
            else text(level, 1, 120)?.takeIf { WorkingViewsIds.zoom.matches(it) }
                ?.let { WorkingPageMessage.Zoom(id, it) }
        }
        "view" -> if (body.keys != setOf("view")) null
            else WorkingView.of(text(body["view"], 1, 20))?.let { WorkingPageMessage.View(id, it) }
        "span" -> if (body.keys != setOf("span")) null
            else text(body["span"], 1, 4)?.takeIf { it in WorkingViewState.SPANS }
                ?.let { WorkingPageMessage.Span(id, it) }
        "scope" -> if (body.keys != setOf("space")) null
            else nullable(body["space"], WorkingViewsIds.space)?.let { WorkingPageMessage.Scope(id, it.value) }
        "ready" -> if (body.keys != setOf("protocol", "renderer")) null
            else text(body["renderer"], 1, 80)?.let { WorkingPageMessage.Ready(id, it) }
        "waiting" -> if (body.isNotEmpty()) null else WorkingPageMessage.Waiting(id)
        "drawn" -> if (body.keys != setOf("view", "items", "firstFrameMs")) null else {
            // A drawn message never reports the LIST view.
            val view = WorkingView.of(text(body["view"], 1, 20))?.takeIf { it != WorkingView.LIST }
            val items = count(body["items"])
            val firstFrame = count(body["firstFrameMs"])
            if (view != null && items != null && firstFrame != null) WorkingPageMessage.Drawn(id, view, items, firstFrame) else null
        }
        "error" -> if (body.keys != setOf("code", "words")) null else {
            val code = text(body["code"], 1, 40)?.takeIf { it in setOf("scene_unreadable", "protocol_mismatch", "renderer_failed") }
            // The words may be empty; only the code is bounded to a known set.
            val words = text(body["words"], 0, 2000)
            if (code != null && words != null) WorkingPageMessage.Failed(id, code, words) else null
        }
        else -> null
    }

    /** JSON null is nothing held; otherwise a string the regex matches, or not valid (null). */
    private fun nullable(element: JsonElement?, regex: Regex): Maybe? {
        // An explicit JSON null is a valid "nothing" and is wrapped as Maybe(null), while a null
        // return means the value broke its shape.
        if (element is JsonNull) return Maybe(null)
        val value = text(element, 1, 64)?.takeIf { regex.matches(it) } ?: return null
        return Maybe(value)
    }

    /**
     * The wrapper keeps "held nothing" (Maybe(null)) apart from "invalid" (null).
     */
    private data class Maybe(val value: String?)

    /** The call that hands one envelope to the page, with the two line separators JavaScript source can't hold raw escaped. */
    fun script(text: String): String {
        pre(text.isNotEmpty()) { "an envelope" }
        /**
         * JsonPrimitive(text).toString() yields a quoted, escaped JSON string literal. U+2028 and
         * U+2029 are legal inside JSON strings but are escaped here so they never stand raw in the
         * script source.
         */
        return "window.chiefWorking.receive(" +
            JsonPrimitive(text).toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + ")"
    }

    /**
     * Numbers, booleans and JsonNull all fail isString. Length is counted in UTF-16 units.
     */
    private fun text(element: JsonElement?, min: Int, max: Int): String? =
        (element as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.takeIf { it.length in min..max }

    /** A finite whole number below 9e15 in magnitude, or null. */
    private fun whole(element: JsonElement?): Long? =
        (element as? JsonPrimitive)?.takeIf { !it.isString && it !is JsonNull }?.doubleOrNull
            ?.takeIf { it.isFinite() && it == floor(it) && abs(it) < 9e15 }?.toLong()

    /**
     * A count runs from 0 to one trillion, so a negative value or 1e13 gives null.
     */
    private fun count(element: JsonElement?): Long? = whole(element)?.takeIf { it in 0L..1_000_000_000_000L }

    /**
     * The outbox: everything Chief would say to the page, framed as envelopes with fresh
     * ids. Each builder checks its preconditions; the envelope is refused (null) when its
     * text would exceed the size bound.
     */
    class Writer {
        /**
         * This counter is per Writer. Ids run "a1", "a2" and so on, and never exceed 20 characters
         * even at Long.MAX_VALUE.
         */
        private var sent = 0L

        /** One agreement to the page: the scene AND the live state it draws for. */
        fun scene(activity: JsonObject, state: WorkingViewState, host: WorldHostInfo): String? {
            // The activity must carry the exact schema string; a missing or non-string schema
            // fails the precondition.
            pre(activity["schema"]?.let { it is JsonPrimitive && it.isString && it.content == "chief.working.activity/1" } == true) { "a read as edge serves it" }
            return envelope("scene", JsonObject(mapOf(
                "activity" to activity,
                "state" to JsonObject(mapOf(
                    "view" to JsonPrimitive(state.view.raw),
                    "span" to JsonPrimitive(state.span),
                    "space" to (state.space?.let { JsonPrimitive(it) } ?: JsonNull),
                    "selected" to (state.selected?.let { JsonPrimitive(it) } ?: JsonNull),
                    "zoom" to (state.zoom?.let { JsonPrimitive(it) } ?: JsonNull),
                )),
                "host" to JsonObject(mapOf(
                    "platform" to JsonPrimitive("android"),
                    "appVersion" to JsonPrimitive(host.appVersion),
                    "locale" to JsonPrimitive(host.locale),
                )),
            )))
        }

        /** A withheld scene — the reason and the words the page shows for it. */
        fun withheld(reason: String, words: String): String? {
            // A reason outside these three fails the precondition rather than being sent.
            pre(reason in setOf("expired", "signed_out", "unavailable") && words.length in 1..2000) { "a reason the page knows, in words it shows" }
            return envelope("scene.withheld", JsonObject(mapOf(
                "reason" to JsonPrimitive(reason),
                "words" to JsonPrimitive(words),
            )))
        }

        fun select(item: String?): String? {
            pre(item == null || WorkingViewsIds.item.matches(item)) { "an item the views draw" }
            return envelope("select", JsonObject(mapOf("item" to (item?.let { JsonPrimitive(it) } ?: JsonNull))))
        }

        fun zoom(level: String?): String? {
            pre(level == null || WorkingViewsIds.zoom.matches(level)) { "a drill-down level of the views" }
            return envelope("zoom", JsonObject(mapOf("level" to (level?.let { JsonPrimitive(it) } ?: JsonNull))))
        }

        fun theme(theme: WorldTheme): String? = envelope("theme", JsonObject(mapOf(
            "scheme" to JsonPrimitive(if (theme.dark) "dark" else "light"),
            "contrast" to JsonPrimitive(if (theme.highContrast) "high" else "standard"),
            "reducedMotion" to JsonPrimitive(theme.reducedMotion),
            "textScale" to JsonPrimitive(theme.textScale),
        )))

        fun insets(top: Double, right: Double, bottom: Double, left: Double): String? {
            // NaN and infinities fail isFinite, and negatives fail the range, so each inset lies
            // in 0..2000.
            pre(listOf(top, right, bottom, left).all { it.isFinite() && it in 0.0..2000.0 }) { "insets within the page's bounds" }
            return envelope("insets", JsonObject(mapOf(
                "top" to JsonPrimitive(top),
                "right" to JsonPrimitive(right),
                "bottom" to JsonPrimitive(bottom),
                "left" to JsonPrimitive(left),
            )))
        }

        fun toast(words: String): String? {
            pre(words.isNotEmpty()) { "words to show" }
            // Words longer than 400 characters are cut to 400 rather than refused.
            return envelope("toast", JsonObject(mapOf("words" to JsonPrimitive(words.take(400)))))
        }

        /** Frame a body as the next envelope; null when its text would exceed the size bound. */
        private fun envelope(type: String, body: JsonObject): String? {
            // The counter advances even when the envelope is refused for size, so an id is never
            // reused.
            sent++
            val id = "a$sent"
            val text = JsonObject(mapOf(
                "chiefWorking" to JsonPrimitive(1),
                "type" to JsonPrimitive(type),
                "id" to JsonPrimitive(id),
                "body" to body,
            )).toString()
            // An oversized envelope is refused without throwing, so it simply stays unsent.
            if (WorldBridge.utf8Bytes(text) > 5_000_000) return null
            // This always holds, since the id is "a" plus at most 19 digits.
            post(id.length <= 64) { "an envelope id within its bound" }
            return text
        }
    }
}
