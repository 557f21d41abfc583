package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.string
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeParseException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A snooze ("later") among the waiting actions: `chief_card_act` with `action: "snooze"`. Its
 * `until` may come as a time, as a span from now (`PT3H`), or as `tomorrow`; it is sent as a time.
 */
object WaitingLater {
    fun snoozes(tool: String, input: JsonObject): Boolean =
        tool == "chief_card_act" && input["action"].string == CardAction.SNOOZE.raw

    /** The input with its end filled in from [now] in [zone]; any other input as it came. */
    fun filled(tool: String, input: JsonObject, now: Instant, zone: ZoneId): JsonObject {
        if (!snoozes(tool, input) || end(input) != null) return input
        val raw = input["until"].string
        val end = when {
            raw == null || raw == "tomorrow" ->
                now.atZone(zone).toLocalDate().plusDays(1).atTime(LocalTime.of(9, 0)).atZone(zone).toInstant()
            else -> try {
                now.plus(Duration.parse(raw))
            } catch (e: DateTimeParseException) {
                return input
            }
        }
        return JsonObject(input + ("until" to JsonPrimitive(end.toString())))
    }

    /** The snooze's end, when it names a time. */
    fun end(input: JsonObject): Instant? = input["until"].string?.let { ChiefTime.date(it) }
}
