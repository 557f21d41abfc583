/*
 * Turns JSON text from the memory map page into typed messages and builds the JSON envelopes the
 * app sends back to it. Inbound text passes a size test, a depth test, a strict parse, an exact
 * four-key envelope test and a version test, then the body schema for its type in message. Every
 * failure becomes a Rejected with a reason, except a ready whose protocol is not 1, which is a
 * ProtocolMismatch. Outbound, Writer numbers each envelope from a counter it holds, and script
 * turns a finished envelope into a JavaScript call. The private helpers text, hex64, bool, whole
 * and count each return null for a value that breaks their rule, so callers chain them with ?. and
 * ?:.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.world.WorldBridge
import ai.selrira.chief.places.world.WorldHostInfo
import ai.selrira.chief.places.world.WorldIds
import ai.selrira.chief.places.world.WorldInsets
import ai.selrira.chief.places.world.WorldTheme

import kotlin.math.abs
import kotlin.math.round

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/** Reads and writes the traffic between the app and the memory map page.
 *
 *  One envelope shape for select, list, open, seen, drawn, error, ready,
 *  decisions and back.state, bounded in bytes, depth and text, refused whole,
 *  with one answer a protocol mismatch. Every selection is checked against
 *  [MemoryMapIds] at the edge. A bool is a JSON boolean, never a string. */
object MemoryMapBridge {
    /** Reads one inbound envelope. Anything that breaks the envelope's rules
     *  is a rejection with a reason. */
    fun read(text: String): MemoryPageRead {
        // Both bounds are 4,000,000. The length test runs first, so an overlong text is refused
        // before WorldBridge.utf8Bytes is called on it.
        if (text.length > 4_000_000 || WorldBridge.utf8Bytes(text) > 4_000_000) {
            return MemoryPageRead.Rejected("larger than a message may be")
        }
        // The depth test runs before parsing, so strict only parses text that WorldBridge.shallow
        // has passed.
        if (!WorldBridge.shallow(text)) return MemoryPageRead.Rejected("nested deeper than a message is")
        // Either exception the parser may throw becomes the same rejection, so malformed text
        // never leaves read as an exception.
        val elem =
            try {
                strict.parseToJsonElement(text)
            } catch (_: SerializationException) {
                return MemoryPageRead.Rejected("not JSON")
            } catch (_: IllegalArgumentException) {
                return MemoryPageRead.Rejected("not JSON")
            }
        val obj = elem as? JsonObject ?: return MemoryPageRead.Rejected("not an object")
        // Set equality ignores key order, but a missing key or any extra key refuses the envelope.
        if (obj.keys != setOf("chiefMemory", "type", "id", "body")) return MemoryPageRead.Rejected("not an envelope")

        // Because whole reads numbers through a double, 1.0 is accepted as version 1. A string "1"
        // or a null is refused.
        val version = whole(obj["chiefMemory"])
        if (version == null || version != 1L) {
            return MemoryPageRead.Rejected("another bridge version")
        }
        // An unknown type of legal length passes here and is refused later, when message returns
        // null for it.
        val type = text(obj["type"], 1, 40) ?: return MemoryPageRead.Rejected("no type")
        val id = text(obj["id"], 1, 64) ?: return MemoryPageRead.Rejected("no id")
        val body = obj["body"] as? JsonObject ?: return MemoryPageRead.Rejected("no body")

        // Only a ready with exactly these two keys has its protocol examined. A protocol of 2 or
        // "1" gives ProtocolMismatch rather than Rejected. A protocol of 1 falls through to
        // message, whose ready branch reads only the renderer.
        if (type == "ready" && body.keys == setOf("protocol", "renderer")) {
            val proto = whole(body["protocol"])
            if (proto == null || proto != 1L) return MemoryPageRead.ProtocolMismatch
        }
        val message = message(type, id, body)
            ?: return MemoryPageRead.Rejected("a $type that breaks its schema")
        val admitted = MemoryPageRead.Admitted(message)
        // The message's id must still be the envelope's id, checked through the contract helper.
        check(ContractKind.POSTCONDITION, admitted.message.id == id) {
            "the message keeps its envelope's id"
        }
        return admitted
    }

    /**
     * Maps a type and body to its message, or null when the body breaks that type's schema. Every
     * branch first demands its exact key set.
     */
    private fun message(
        type: String,
        id: String,
        body: JsonObject,
    ): MemoryPageMessage? =
        when (type) {
            "decisions" -> {
                if (body.keys != setOf("decisionScope", "revision")) {
                    null
                } else {
                    // The scope is bounded to 1–521 characters before MemoryMapIds.decisionScope
                    // is asked.
                    val scope = text(body["decisionScope"], 1, 521)?.takeIf { MemoryMapIds.decisionScope(it) }
                    val revision = hex64(body["revision"])
                    if (scope != null && revision != null) {
                        MemoryPageMessage.Decisions(id, scope, revision)
                    } else {
                        null
                    }
                }
            }
            "select" -> {
                if (body.keys != setOf("subject")) {
                    null
                } else {
                    val subject = body["subject"]
                    when {
                        // A JSON null subject is a Select with no subject. A missing subject key
                        // has already failed the key test above.
                        subject is JsonNull -> MemoryPageMessage.Select(id, null)
                        else -> {
                            // Any other subject must be a string of 1–260 characters that
                            // MemoryMapIds.selection accepts.
                            val raw = text(subject, 1, 260)
                            if (raw != null && MemoryMapIds.selection(raw)) {
                                MemoryPageMessage.Select(id, raw)
                            } else {
                                null
                            }
                        }
                    }
                }
            }
            "list" -> if (body.keys != setOf("open")) null else bool(body["open"])?.let { MemoryPageMessage.List(id, it) }
            "open" -> {
                if (body.keys != setOf("href")) {
                    null
                } else {
                    // The href is bounded to 500 characters and kept only if WorldIds.sameSitePath
                    // accepts it.
                    text(body["href"], 1, 500)
                        ?.takeIf { WorldIds.sameSitePath(it) }
                        ?.let { MemoryPageMessage.Open(id, it) }
                }
            }
            "seen" -> if (body.keys != setOf("revision")) null else hex64(body["revision"])?.let { MemoryPageMessage.Seen(id, it) }
            "drawn" -> {
                if (body.keys != setOf("revision", "firstFrameMs", "readyMs")) {
                    null
                } else {
                    val revision = hex64(body["revision"])
                    // Both timings go through count, so each must be a whole number from 0 to
                    // 1,000,000,000,000.
                    val frame = count(body["firstFrameMs"])
                    val ready = count(body["readyMs"])
                    if (revision != null && frame != null && ready != null) {
                        MemoryPageMessage.Drawn(id, revision, frame, ready)
                    } else {
                        null
                    }
                }
            }
            "error" -> {
                if (body.keys != setOf("code", "words")) {
                    null
                } else {
                    // Only these three codes are admitted. Any other code, even of legal length,
                    // refuses the message.
                    val code = text(body["code"], 1, 40)?.takeIf {
                        it in setOf("scene_unreadable", "protocol_mismatch", "renderer_failed")
                    }
                    val words = text(body["words"], 1, 2000)
                    if (code != null && words != null) MemoryPageMessage.Failed(id, code, words) else null
                }
            }
            "ready" -> if (body.keys != setOf("protocol", "renderer")) null else text(body["renderer"], 1, 80)?.let { MemoryPageMessage.Ready(id, it) }
            "back.state" -> {
                if (body.keys != setOf("canGoBack", "depth")) {
                    null
                } else {
                    val can = bool(body["canGoBack"])
                    val depth = count(body["depth"])
                    if (can != null && depth != null) MemoryPageMessage.BackState(id, can, depth) else null
                }
            }
            else -> null
        }

    /** Wraps an outbound envelope in the one call that reaches the map. The
     *  envelope is built by [Writer]. */
    fun script(text: String): String {
        // The envelope must be non-empty, checked as a precondition.
        pre(text.isNotEmpty()) { "an envelope" }
        // JsonPrimitive(text).toString() yields a quoted, escaped JSON string. For example,
        // {"a":1} becomes "{\"a\":1}". U+2028 and U+2029 are legal raw inside JSON strings but end
        // a line in older JavaScript source, so they are escaped to keep the literal one valid JS
        // string.
        val literal =
            JsonPrimitive(text)
                .toString()
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029")
        return "window.chiefMemory.receive($literal)"
    }

    private fun text(
        e: JsonElement?,
        min: Int,
        max: Int,
    ): String? {
        // Only JSON strings pass. A number or boolean, even one whose content looks like text,
        // gives null.
        val p = e as? JsonPrimitive ?: return null
        if (!p.isString) return null
        // Length counts UTF-16 chars, so a character outside the Basic Multilingual Plane, such as
        // most emoji, counts as 2 toward the bound.
        val len = p.content.length
        if (len !in min..max) return null
        return p.content
    }

    private fun hex64(e: JsonElement?): String? {
        // The text must be exactly 64 characters before the WorldIds.hex64 pattern is tried.
        val v = text(e, 64, 64) ?: return null
        return if (WorldIds.hex64.matches(v)) v else null
    }

    private fun bool(e: JsonElement?): Boolean? {
        val p = e as? JsonPrimitive ?: return null
        // A quoted "true" is refused. A bare true or false is read, and any other bare value gives
        // null.
        if (p.isString) return null
        return p.booleanOrNull
    }

    /** A finite whole JSON number below 9e15 in magnitude, never a string. */
    private fun whole(e: JsonElement?): Long? {
        val p = e as? JsonPrimitive ?: return null
        if (p.isString) return null
        if (e is JsonNull) return null
        // The number is read through its content as a double, so 1e3 gives 1000, while 1.5 fails
        // the round test below.
        val d = p.doubleOrNull ?: return null
        // The 9e15 bound stays under 2^53 (about 9.007e15), the range in which a double holds
        // every whole number exactly, so toLong is exact.
        if (!d.isFinite() || d != round(d) || abs(d) >= 9e15) return null
        return d.toLong()
    }

    private fun count(e: JsonElement?): Long? {
        val v = whole(e)
        // A count is a whole number from 0 to 1,000,000,000,000 inclusive. A value of −1 gives
        // null.
        if (v == null || v < 0 || v > 1_000_000_000_000L) return null
        return v
    }

    /**
     * With isLenient off, the parser refuses non-standard JSON such as unquoted keys or unquoted
     * string values.
     */
    private val strict: Json = Json {
        isLenient = false
        ignoreUnknownKeys = false
    }

    /** Builds the envelopes the app sends down. */
    class Writer {
        /**
         * Counts envelopes built by this Writer. It feeds every envelope's id, so ids run a1, a2,
         * … for each instance.
         */
        private var sent = 0L

        /** The first paint: the map, the selection state and the host's
         *  context. A selection the map does not draw is refused. */
        fun scene(map: JsonObject, selected: String?, host: WorldHostInfo): String? {
            // The map must carry a string schema equal to "chief.memory.map/1". A numeric schema
            // fails the isString test.
            pre(map["schema"] is JsonPrimitive && (map["schema"] as JsonPrimitive).isString &&
                (map["schema"] as JsonPrimitive).content == "chief.memory.map/1",
            ) { "a map as edge serves it" }
            pre(selected == null || MemoryMapIds.selection(selected)) { "a selection the map draws" }
            // A null selection is sent as JSON null under "selected", not as an absent key.
            val state =
                JsonObject(
                    mapOf("selected" to (if (selected == null) JsonNull else JsonPrimitive(selected))),
                )
            // The platform is always "android". The version and locale come from the host info.
            val hostContext =
                JsonObject(
                    mapOf(
                        "platform" to JsonPrimitive("android"),
                        "appVersion" to JsonPrimitive(host.appVersion),
                        "locale" to JsonPrimitive(host.locale),
                    ),
                )
            // Null when the built envelope exceeds the byte bound in envelope.
            return envelope(
                "scene",
                JsonObject(
                    mapOf("map" to map, "state" to state, "host" to hostContext),
                ),
            )
        }

        /** The decisions payload: the scope and revision the app asked under,
         *  verbatim, next to the details it resolved. Null details are sent as
         *  JSON null. */
        fun decisions(request: MemoryPageMessage.Decisions, details: JsonObject?): String? {
            pre(MemoryMapIds.decisionScope(request.scope) && WorldIds.hex64.matches(request.revision)) {
                "a scope at a revision"
            }
            // The request's scope and revision are echoed as they arrived, so the page can pair
            // the reply with its ask.
            return envelope(
                "decisions",
                JsonObject(
                    mapOf(
                        "request" to JsonObject(
                            mapOf(
                                "decisionScope" to JsonPrimitive(request.scope),
                                "revision" to JsonPrimitive(request.revision),
                            ),
                        ),
                        "details" to (details ?: JsonNull),
                    ),
                ),
            )
        }

        /** Tells the page the scene is withheld, in words the page shows. */
        fun withheld(
            reason: String,
            words: String,
        ): String? {
            // The reason must be one of three known values, and the words 1–2000 characters, the
            // same bound read applies to inbound error words.
            pre(reason in setOf("expired", "signed_out", "unavailable") && words.length in 1..2000) {
                "a reason the page knows, in words it shows"
            }
            return envelope(
                "scene.withheld",
                JsonObject(mapOf("reason" to JsonPrimitive(reason), "words" to JsonPrimitive(words))),
            )
        }

        /** Forwards the host's back press to the map. */
        fun back(): String? = envelope("back", JsonObject(emptyMap()))

        /** The host's theme: scheme, contrast, reduced motion and text scale. */
        fun theme(theme: WorldTheme): String? =
            envelope(
                "theme",
                JsonObject(
                    mapOf(
                        "scheme" to JsonPrimitive(if (theme.dark) "dark" else "light"),
                        "contrast" to JsonPrimitive(if (theme.highContrast) "high" else "standard"),
                        "reducedMotion" to JsonPrimitive(theme.reducedMotion),
                        "textScale" to JsonPrimitive(theme.textScale),
                    ),
                ),
            )

        /** The host window changed: the four insets and the sheet's height. */
        fun insets(insets: WorldInsets): String? =
            envelope(
                "insets",
                JsonObject(
                    mapOf(
                        "top" to JsonPrimitive(insets.top),
                        "right" to JsonPrimitive(insets.right),
                        "bottom" to JsonPrimitive(insets.bottom),
                        "left" to JsonPrimitive(insets.left),
                        "sheet" to JsonPrimitive(insets.sheet),
                    ),
                ),
            )

        /** Wraps a body in an envelope with a fresh id; null when too large. */
        private fun envelope(
            type: String,
            body: JsonObject,
        ): String? {
            // The counter rises before the size test, so an oversized envelope that returns null
            // still uses up its number.
            sent += 1
            val id = "a$sent"
            val json =
                JsonObject(
                    mapOf(
                        "chiefMemory" to JsonPrimitive(1),
                        "type" to JsonPrimitive(type),
                        "id" to JsonPrimitive(id),
                        "body" to body,
                    ),
                ).toString()
            // Outbound text has the same 4,000,000 bound as inbound text.
            if (WorldBridge.utf8Bytes(json) > 4_000_000) return null
            // "a" plus a decimal Long is at most 20 characters, so the id always stays within the
            // 64 that read allows inbound.
            post(id.length <= 64) { "an envelope id within its bound" }
            return json
        }
    }
}
