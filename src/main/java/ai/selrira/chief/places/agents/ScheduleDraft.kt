package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentCadence
import ai.selrira.chief.client.places.AgentDetail
import ai.selrira.chief.client.places.AgentSchedule

/** How often a standing agent runs on its own; KEPT leaves a rhythm the choices can't say alone. */
enum class Repeat { ASKED, DAILY, WEEKDAYS, WEEKLY, KEPT }

/**
 * A schedule being chosen on the Schedule pane: how often, on which days of a rule (MO…SU), at
 * what time, and whether being @mentioned or emailed also wakes it.
 */
data class ScheduleDraft(
    val repeat: Repeat,
    val days: Set<String>,
    val hour: Int,
    val minute: Int,
    val wakes: Boolean,
    val enabled: Boolean = true,
) {
    /** Why this draft can't be saved, or null. */
    val problem: String?
        get() = if (repeat == Repeat.WEEKLY && days.isEmpty()) "Choose at least one day." else null

    /** Whether the schedule, apart from the waking, differs from [before]. Keeping it changes nothing. */
    fun scheduleChanged(before: ScheduleDraft): Boolean = when (repeat) {
        Repeat.KEPT -> false
        Repeat.ASKED -> before.repeat != Repeat.ASKED
        else -> repeat != before.repeat || hour != before.hour || minute != before.minute ||
            (repeat == Repeat.WEEKLY && days != before.days)
    }

    /** The schedule to save: null for "When asked", the agent's own [cadence] when it is kept. */
    fun schedule(cadence: AgentCadence?): AgentSchedule? {
        val time = "%02d:%02d".format(hour, minute)
        val at = ";BYHOUR=$hour;BYMINUTE=$minute"
        return when (repeat) {
            Repeat.ASKED -> null
            Repeat.KEPT -> cadence?.let { kept ->
                val rrule = kept.rrule ?: return null
                AgentSchedule(rrule, kept.words ?: "Its own schedule", kept.tzMode ?: "owner", kept.zone)
            }
            Repeat.DAILY -> AgentSchedule("FREQ=DAILY$at", "Every day at $time", "owner", null)
            Repeat.WEEKDAYS -> AgentSchedule("FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR$at", "Weekdays at $time", "owner", null)
            Repeat.WEEKLY -> {
                // Days go out in the week's own order, whatever order they were picked in.
                val picked = SettingsDraft.WEEKDAYS.filter { it.first in days }
                AgentSchedule(
                    "FREQ=WEEKLY;BYDAY=${picked.joinToString(",") { it.first }}$at",
                    "Every ${picked.joinToString(", ") { it.second.take(3) }} at $time",
                    "owner",
                    null,
                )
            }
        }
    }

    companion object {
        /** What the agent has now; a rule the choices can't say alone is kept as it is. */
        fun of(detail: AgentDetail?): ScheduleDraft {
            val wakes = detail?.wakeByPeers ?: true
            val rule = detail?.cadence?.rrule
                ?: return ScheduleDraft(Repeat.ASKED, emptySet(), 8, 0, wakes)
            val fields = SettingsDraft.fields(rule)
            val hour = fields["BYHOUR"]?.toIntOrNull()?.takeIf { it in 0..23 } ?: 8
            val minute = fields["BYMINUTE"]?.toIntOrNull()?.takeIf { it in 0..59 } ?: 0
            val days = fields["BYDAY"]?.split(",")?.toSet().orEmpty()
            val repeat = when {
                fields.keys.any { it !in setOf("FREQ", "BYDAY", "BYHOUR", "BYMINUTE") } -> Repeat.KEPT
                fields["FREQ"] == "DAILY" && days.isEmpty() -> Repeat.DAILY
                fields["FREQ"] == "WEEKLY" && days == setOf("MO", "TU", "WE", "TH", "FR") -> Repeat.WEEKDAYS
                fields["FREQ"] == "WEEKLY" && days.isNotEmpty() && SettingsDraft.WEEKDAYS.map { it.first }.containsAll(days) -> Repeat.WEEKLY
                else -> Repeat.KEPT
            }
            return ScheduleDraft(repeat, days, hour, minute, wakes)
        }
    }
}

/** The words the Schedule pane and the agent's lines say about a schedule. */
object ScheduleWords {
    /** What the waking switch means for [handle]. */
    fun wakeWords(handle: String): String = "It also runs when someone @mentions $handle or emails it."

    /** The schedule in a few words, or "When asked" without one. */
    fun short(detail: AgentDetail?): String = detail?.schedule ?: "When asked"
}
