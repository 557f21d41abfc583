package ai.selrira.chief.places.agents

import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The recurrence question and its answer.
 *  Three choices cover the plain cases; any other rhythm reads back as kept, so an edited
 *  rhythm is left alone instead of flattened. */
object NewAgentWhen {

    class Now(val choice: String, val hour: Int, val minute: Int) {
        init {
            pre(choice in setOf("asked", "morning", "weekdays", "kept") && hour in 0..23 && minute in 0..59) {
                "a choice at a time of day"
            }
        }
    }

    val CHOICES: List<Pair<String, String>> = listOf(
        "asked" to "When asked",
        "morning" to "Every morning",
        "weekdays" to "",
    )

    /** The Schedule a pick asks about, read back as its choice. */
    fun now(schedule: JsonElement?): Now {
        val spec = if (schedule is JsonNull) null else schedule
        if (spec == null) return Now("asked", 8, 0)
        val rrule = spec.obj?.get("rrule").string?.takeIf { it.length <= 500 }
            ?: return Now("kept", 8, 0)
        val parts = rrule.split(*charArrayOf()).mapNotNull { piece ->
            piece.split(*charArrayOf(), limit = 2).takeIf { it.size == 2 }?.let { (k, v) -> k.uppercase() to v.uppercase() }
        }.toMap()
        val hour = parts["BYHOUR"]?.toIntOrNull()?.takeIf { it in 0..23 } ?: 8
        val minute = parts["BYMINUTE"]?.toIntOrNull()?.takeIf { it in 0..59 } ?: 0
        val choice = when {
            parts["FREQ"] == "DAILY" && parts["BYDAY"] == null -> "morning"
            parts["FREQ"] == "WEEKLY" && parts["BYDAY"] == "" -> "weekdays"
            else -> "kept"
        }
        return Now(choice, hour, minute)
    }

    /** The choice and time, as the recurrence and owner-tz schedule they stand for. */
    fun cadence(choice: String, hour: Int, minute: Int): JsonElement {
        pre(choice in setOf("asked", "morning", "weekdays") && hour in 0..23 && minute in 0..59) {
            "one of the choices at a time of day"
        }
        val time = "".format(hour, minute)
        val (rrule, words) = when (choice) {
            "morning" -> "FREQ=DAILY;BYHOUR=$hour;BYMINUTE=$minute" to "Every day at $time"
            "weekdays" -> "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR;BYHOUR=$hour;BYMINUTE=$minute" to
                "" + time
            else -> return JsonNull
        }
        return JsonObject(
            mapOf(
                "rrule" to JsonPrimitive(rrule),
                "tz_mode" to JsonPrimitive("owner"),
                "words" to JsonPrimitive(words),
            ),
        )
    }
}
