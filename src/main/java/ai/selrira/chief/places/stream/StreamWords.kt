package ai.selrira.chief.places.stream

import ai.selrira.chief.client.places.StreamEvent
import ai.selrira.chief.client.places.StreamParty
import ai.selrira.chief.places.chat.ChatTimes
import ai.selrira.chief.theme.PillTone

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The words Activity says about its events. */
object StreamWords {
    /** Whether [person] is the viewer: by id when both have one, else not. */
    fun isViewer(person: StreamParty?, viewer: StreamViewer?): Boolean =
        person != null && viewer?.personId != null && person.id.equals(viewer.personId, ignoreCase = true)

    /** The outcome as a pill: its word and tone. */
    fun outcome(event: StreamEvent): Pair<String, PillTone> = when (event.outcome) {
        "denied" -> "Denied" to PillTone.BAD
        "failed" -> "Failed" to PillTone.BAD
        "waiting" -> "Waiting" to PillTone.WAITING
        "expired" -> "Expired" to PillTone.PLAIN
        "revoked" -> "Revoked" to PillTone.BAD
        "" -> "Done" to PillTone.OK
        else -> event.outcome.replaceFirstChar { it.uppercase() } to PillTone.OK
    }

    /** When, the short way: minutes or hours ago today, else the day. */
    fun time(at: Instant, now: Instant = Instant.now()): String {
        val minutes = Duration.between(at, now).toMinutes().coerceAtLeast(0)
        return when {
            minutes < 1 -> "now"
            minutes < 60 -> "${minutes}m ago"
            minutes < 12 * 60 -> "${minutes / 60}h ago"
            else -> ChatTimes.day(at, now)
        }
    }

    /** The time of day. */
    fun clock(at: Instant): String = ChatTimes.clock(at)

    /** The day and time in full. */
    fun full(at: Instant): String =
        DateTimeFormatter.ofPattern("EEE d MMM yyyy, H:mm", Locale.getDefault()).format(at.atZone(ZoneId.systemDefault()))

    /** When a cap ends. */
    fun ends(at: Instant): String = if (at.isBefore(Instant.now())) "Ended ${full(at)}" else full(at)

    /** Turns a cap has left. */
    fun turnsLeft(left: Int): String = if (left == 1) "1 turn left" else "$left turns left"

    /** How many passages came back. */
    fun passages(count: Int): String = if (count == 1) "One passage came back:" else "$count passages came back:"

    /** The line under an event's sentence: where it ran. */
    fun detail(event: StreamEvent): String? =
        listOfNotNull(event.cap?.title, event.key?.title, event.space?.title).joinToString(" \u00b7 ").ifEmpty { null }

    /** Who did what: "You asked …", "Sam's agent read …". */
    fun sentence(event: StreamEvent, viewer: StreamViewer?): String {
        val person = event.person
        val who = when {
            person == null -> event.agent?.title ?: "Someone"
            isViewer(person, viewer) -> if (event.agent != null) "Your agent ${event.agent.title}" else "You"
            event.agent != null -> "${person.title}'s agent ${event.agent.title}"
            else -> person.title
        }
        val what = event.what.ifEmpty { "used a cap" }
        return "$who $what"
    }
}
