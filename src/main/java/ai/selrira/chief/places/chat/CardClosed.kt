package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.stoppedLine
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * How a closed card reads: one line saying how it closed, by whom and when.
 */
internal object CardClosed {
    /** Words for each closing state or event. */
    private val what: Map<String, String> = mapOf(
        "answered" to "Answered",
        "withdrawn" to "Withdrawn",
        "expired" to "Expired",
        "replaced" to "Replaced by a newer card",
        "replied" to "Answered in its thread",
        "sent" to "Sent",
        "done" to "Marked done",
        "dismissed" to "Dismissed",
        "superseded" to "Superseded — the access it asked for was granted",
        "settled" to "Settled elsewhere",
        "passed" to "Its moment has passed",
        "not_useful" to "Marked not useful",
        "snoozed" to "Snoozed",
        "revoked" to "Revoked",
        "allowed" to "Allowed",
        "denied" to "Denied",
    )

    /**
     * The start of a UUID: marks an actor that is a machine id rather than a name.
     */
    private val machineId = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-")

    /**
     * The line to show in place of a closed card.
     *
     * The state is the card's own when it has words for it, else the closure's
     * event, else the raw state. A [stoppedLine] takes precedence and names no actor.
     */
    fun words(card: Card, now: Instant = Instant.now()): String {
        // An open card has no closing line.
        pre(!card.waiting) { "a card that no longer waits" }
        val end = card.closure
        // An unknown card state falls back to a known closure event. If neither is known, the raw
        // state is kept and the line reads "Closed".
        val state = card.state.takeIf(what::containsKey)
            ?: end?.event?.takeIf(what::containsKey)
            ?: card.state
        // stoppedLine gets first say. Any line it returns is treated as stopped and gets no "by"
        // actor.
        var line = stoppedLine(card.state, end?.answer) ?: what[state] ?: "Closed"
        val stopped = line.startsWith("Stopped")
        // Only answers of 1 to 80 characters after trimming are quoted. For example, state
        // "answered", answer " Yes ", actor "owner", closed today gives Answered: “Yes” by you ·
        // <clock>.
        if (state == "answered" && end != null) end.answer?.trim()?.takeIf { a -> a.length in 1..80 }?.let { a -> line += ": \u201c$a\u201d" }
        // A withdrawn card names who it was from; any other names who closed it.
        val from = if (state != "withdrawn" || card.from == null) actorWords(end?.actor, card.from) else card.from
        // A blank or hidden actor adds no "by" at all.
        if (from != null && !stopped) line = "$line by $from"
        end?.at?.let { at -> line += " \u00b7 ${time(at, now)}" }
        check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "the line says something" }
        return line
    }

    /**
     * Who closed the card, in words: nothing for chief or no actor, "you" for
     * the owner, the sender for a machine actor, else the name if it has at
     * most 60 characters.
     */
    private fun actorWords(
        actor: String?,
        from: String?,
    ): String? {
        // A blank actor counts as no actor.
        val actor = actor?.trim()?.takeIf(String::isNotEmpty)
        val said = when {
            actor == null -> {
                null
            }
            actor.equals("chief", ignoreCase = true) -> {
                null
            }
            actor.equals("owner", ignoreCase = true) -> {
                "you"
            }
            // A colon or a UUID-shaped start marks a machine id. With no non-blank sender to show
            // instead, nothing is named.
            actor.contains(':') || machineId.containsMatchIn(actor) -> {
                // A machine id is never shown; the sender stands in for it.
                from?.trim()?.takeIf(String::isNotEmpty)
            }
            else -> {
                // Names over 60 characters are left out rather than cut short.
                actor.trim().takeIf { s -> s.isNotEmpty() && s.length <= 60 }
            }
        }
        return said
    }

    /**
     * The clock time alone when [at] falls on the same local day as [now],
     * else the short month and day, a comma, and the clock time.
     */
    internal fun time(
        at: Instant,
        now: Instant,
    ): String {
        // Both instants use the device zone, so the same-day check follows local midnight, not
        // UTC.
        val zone = ZoneId.systemDefault()
        val day = at.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        if (day == today) return ChatTimes.clock(at)
        return DateTimeFormatter.ofPattern("MMM d", Locale.getDefault()).format(day) + ", " + ChatTimes.clock(at)
    }
}
