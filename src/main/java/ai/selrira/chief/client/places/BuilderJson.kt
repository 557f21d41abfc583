package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Reading the JSON an author wrote and writing it back, and saying where it went wrong when it is not JSON at all.
 */
public object BuilderJson {

    /** JSON for a reader: indented by two spaces. */
    private val pretty: Json = Json { prettyPrint = true; prettyPrintIndent = "  " }

    /** The value, laid out. */
    public fun pretty(value: JsonElement): String {
        // Indented by two spaces, as the pretty format above sets.
        val text = pretty.encodeToString(JsonElement.serializer(), value)
        check(ContractKind.POSTCONDITION, text.isNotEmpty()) { "some JSON text" }
        return text
    }

    /** The value on one line, cut to at most maxChars characters. */
    public fun line(value: JsonElement, maxChars: Int = 400): String {
        // At least 10, so a clipped line keeps some text before the ellipsis.
        pre(maxChars >= 10) { "room for some JSON" }
        val text = value.toString()
        // "…" is a single character. With maxChars 400, a 450-character text becomes its first 399
        // characters plus "…", which is exactly 400.
        val clipped = if (text.length <= maxChars) text else text.take(maxChars - 1) + "…"
        check(ContractKind.POSTCONDITION, clipped.length <= maxChars) { "at most the length asked" }
        return clipped
    }

    /**
     * An object if the text parses as one, otherwise a problem that names what it is about and, if the parser can say, where it went wrong.
     */
    public fun objectOf(text: String, what: String): Checked {
        pre(what.isNotBlank()) { "what the JSON is" }
        // Blank text is reported as empty before the length or the parser is looked at.
        if (text.isBlank()) return Checked.Problem("$what is empty: write a JSON object, such as {}.")
        // A text this long is refused before it is parsed.
        if (text.length > 200000) {
            return Checked.Problem("$what is too long: at most 200,000 characters.")
        }
        val parsed = try {
            // Both exception types below become the same problem, with the place when the message
            // gives one.
            ChiefJson.format.parseToJsonElement(text)
        } catch (bad: SerializationException) {
            return Checked.Problem("$what isn't valid JSON${where(text, bad.message)}.")
        } catch (bad: IllegalArgumentException) {
            return Checked.Problem("$what isn't valid JSON${where(text, bad.message)}.")
        }
        // Valid JSON that is not an object, such as [] or 3, is still a problem.
        val checked: Checked =
            if (parsed is JsonObject) Checked.Object(parsed)
            else Checked.Problem("$what is a JSON object, in braces: {…}.")
        // Every problem message above begins with what, so this holds on each path.
        post(checked is Checked.Object ||
            (checked as Checked.Problem).words.startsWith(what)
        ) { "a problem names what it is about" }
        return checked
    }

    /**
     * ", at line 3, column 12: reason", ": reason", or "". The line and column come from the offset the decoder reports, if any.
     */
    internal fun where(text: String, message: String?): String {
        // Only the first line of the message is used. A null message gives an empty head.
        val head = message?.lineSequence()?.firstOrNull()?.trim().orEmpty()
        // The place comes only from "offset N" in that line. Without it, the result is just the
        // reason.
        val offset = Regex("offset (\\d+)").find(head)?.groupValues?.get(1)?.toIntOrNull()
        // The parser's reason, without the path and the input it echoes, bounded.
        val reason = head.substringAfter(": ", "").substringBefore(" at path").substringBefore("JSON input").trim()
            .trimEnd('.').take(160)
        // With no reason the result carries none, and may be empty.
        val said = if (reason.isEmpty()) "" else ": $reason"
        if (offset == null || offset < 0) return said
        // An offset past the end is clamped to the text's length.
        val upTo = text.take(offset.coerceAtMost(text.length))
        val line = upTo.count { it == '\n' } + 1
        // Same example: the last newline is at index 1, so the column is 9 - 2 + 1 = 8.
        val column = upTo.length - (upTo.lastIndexOf('\n') + 1) + 1
        return ", at line $line, column $column$said".also {
            check(ContractKind.POSTCONDITION, line >= 1 && column >= 1) { "a place in the text" }
        }
    }

    public sealed class Checked {
        public data class Object(public val value: JsonObject) : Checked()
        public data class Problem(public val words: String) : Checked()
    }
}
