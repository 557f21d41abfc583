package ai.selrira.chief.app

import ai.selrira.chief.client.places.NotificationPreferences
import ai.selrira.chief.client.places.QuietHours
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The lines the settings surfaces read back: notifications, quiet hours, mutes and previews.
 */
object SettingsWords {
    /** What the row says on a phone: nothing interrupts, or who, and where. */
    fun interrupts(p: NotificationPreferences): String {
        // Any notify value other than "off" or "all" reads as "Messages to you"; "off" returns
        // before the mobile setting is read.
        if (p.notify == "off") return "Nothing interrupts you · unread counts still show"
        val who = if (p.notify == "all") "All activity" else "Messages to you"
        // Any mobile value other than "always" or "away" reads as not on your phone.
        val where = when (p.mobile) {
            "always" -> "on your phone too"
            "away" -> "on your phone when you're away from your computer"
            else -> "not on your phone"
        }
        val line = "$who · $where"
        check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "a line in words" }
        return line
    }

    /**
     * The mute window read back: its hours, and which days.
     *
     * - Ensure: the window is named first — the part you set.
     */
    fun quiet(hours: QuietHours?): String {
        if (hours == null) return "Off"
        // An end before the start, as in 22:00 to 07:00, reads back unchanged.
        val window = clock(hours.startMinute) + " to " + clock(hours.endMinute)
        // Sorting lets days stored in any order match the named sets; a repeated day matches none
        // of them and is listed twice.
        val days = hours.days.sorted()
        val on =
            when {
                days == (0..6).toList() -> "every day"
                days == (0..4).toList() -> "on weekdays"
                days == listOf(5, 6) -> "at weekends"
                else -> days.joinToString(", ") { SettingsWords.days[it] }
            }
        val line = "$window, $on"
        check(ContractKind.POSTCONDITION, line.startsWith(clock(hours.startMinute))) { "the window first" }
        return line
    }

    /** When a mute runs out, named in the reader's own clock: "Until 08:00". */
    fun until(end: Instant, zone: ZoneId): String {
        // HH is the 24-hour clock, so 1:05 pm in the reader's zone reads "Until 13:05".
        val line = "Until " + DateTimeFormatter.ofPattern("HH:mm").withZone(zone).format(end)
        check(ContractKind.POSTCONDITION, line.length == "Until HH:mm".length) { "Until HH:mm" }
        return line
    }

    /** Whether a pushed message shows what it says. The trade this switch makes, in a line. */
    fun previews(shown: Boolean): String =
        if (shown) "What a message says shows in its notification" else "Who wrote, and \"New message\""

    /** A minute of the day as "HH:mm". */
    fun clock(minute: Int): String {
        // 1440 is excluded because it would read "24:00".
        pre(minute >= 0 && minute < 1440) { "a minute of a day" }
        // Worked example: 480 gives "08:00", and 1439 gives "23:59".
        return "%02d:%02d".format(minute / 60, minute % 60)
    }

    /**
     * Index 0 is Monday, so day numbers run 0 to 6 from Monday; any other number throws.
     */
    private val days = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
}
