package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.number
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * One input a signed operation takes, built from its schema.
 */
data class TryField(
    val name: String,
    val label: String,
    val hint: String?,
    val kind: String,
    val required: Boolean,
    val options: List<String>,
    private val min: Double?,
    private val max: Double?,
    /** A whole number: the schema's step is "1". */
    private val whole: Boolean,
    val maxLength: Int?,
) {
    init {
        pre(name.isNotEmpty() && label.isNotEmpty()) { "a field has a name and a label" }
        pre(!(kind == "select" || kind == "multi") || options.isNotEmpty()) { "a choice has options" }
    }

    /**
     * What the user typed as a JSON value of the field's kind, or null when it is blank. Throws a
     * [TryInputProblem] naming the field when a non-blank value can't be read as its kind.
     */
    @Throws(TryInputProblem::class)
    fun value(typed: String, zone: ZoneId): JsonElement? {
        val v = typed.trim()
        // Blank input gives null so the form decides whether the field is required.
        if (v.isEmpty()) return null
        val element: JsonElement = when (kind) {
            "yesno" -> when (v.lowercase()) {
                "yes" -> JsonPrimitive(true)
                "no" -> JsonPrimitive(false)
                else -> throw TryInputProblem(name, "$label: choose yes or no")
            }
            "number" -> {
                // "NaN" and "Infinity" parse as doubles but are refused, since JSON has no such
                // numbers.
                val n = v.toDoubleOrNull()?.takeIf { it.isFinite() }
                    ?: throw TryInputProblem(name, "$label: enter a number")
                // With step "1", a value with a fraction such as "2.5" is refused, while "3.0"
                // passes and is sent as 3.
                if (whole && n != n.let { kotlin.math.round(it) })
                    throw TryInputProblem(name, "$label: enter a whole number")
                if (whole) JsonPrimitive(n.toLong()) else JsonPrimitive(n)
            }
            "list" -> {
                // Commas and newlines both separate items and empty pieces are dropped, so "a,
                // b,,c" gives ["a","b","c"].
                val items = v.split('\n', ',').map { it.trim() }.filter { it.isNotEmpty() }
                JsonArray(items.map { JsonPrimitive(it) })
            }
            "multi" -> {
                // Each line is one choice. Lines not among the options are dropped without error
                // and repeats are kept once, so text with no matching line gives an empty array,
                // not null.
                val chosen = v.lines().map { it.trim() }.filter { it in options }.distinct()
                JsonArray(chosen.map { JsonPrimitive(it) })
            }
            "datetime" -> JsonPrimitive(withOffset(v, zone) ?: v)
            // text, long, email, select, date: the string as typed.
            else -> JsonPrimitive(v)
        }
        // The kind of the value, checked where it is built.
        check(ContractKind.POSTCONDITION, kind != "yesno" || (element is JsonPrimitive && !element.isString)) {
            "a value of the field's kind"
        }
        return element
    }

    companion object {
        val KINDS = setOf("text", "long", "email", "number", "date", "datetime", "select", "yesno", "multi", "list")

        fun of(value: JsonElement): TryField? {
            val name = ChatJson.text(value["name"]) ?: return null
            val options = (value["options"]?.array ?: emptyList())
                .mapNotNull { it.string }
            // A missing or unknown kind is read as text.
            val declared = ChatJson.text(value["kind"])?.takeIf { KINDS.contains(it) } ?: "text"
            // A choice with nothing readable is a plain text field.
            val kind = if ((declared == "select" || declared == "multi") && options.isEmpty()) "text" else declared
            // Without a label, "due_date" shows as "Due date".
            val label = ChatJson.text(value["label"]) ?: name.replace('_', ' ')
                .replaceFirstChar { it.uppercase() }
            return TryField(
                name = name,
                label = label,
                hint = ChatJson.text(value["hint"]),
                kind = kind,
                required = value["required"].bool == true,
                options = options,
                min = value["min"].number,
                max = value["max"].number,
                whole = value["step"].string == "1",
                maxLength = value["maxLength"].int,
            )
        }

        /** A typed local date-time with the zone's offset, or null when it doesn't parse. */
        fun withOffset(typed: String, zone: ZoneId): String? = try {
            // A space between date and time is read as 'T'. The offset is the one the zone has at
            // that local time, so it follows daylight saving.
            LocalDateTime.parse(typed.trim().replace(' ', 'T'))
                .atZone(zone).toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        } catch (_: DateTimeParseException) {
            null
        }
    }
}
