package ai.selrira.chief.client.places

import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonElement

/** Plain words for feedback values. */
object FeedbackWords {

    /**
     * A getter builds a new formatter on each call, so a changed default locale takes effect.
     */
    val dayFormat: DateTimeFormatter
        get() = DateTimeFormatter.ofPattern("MMM d", Locale.getDefault())

    /** The words for a value we don't know yet: spaces for underscores, starting upper-case. */
    fun spaced(s: String): String {
        // Trimming after the swap drops underscores at the ends, so "_handed_off_" becomes "Handed
        // off".
        val trimmed = s.replace('_', ' ').trim()
        // All-underscore or blank input gives "", which did() turns into "Filed".
        if (trimmed.isEmpty()) return ""
        return trimmed.replaceFirstChar { it.uppercase() }
    }

    /** Words for the answer the person gave. */
    fun answer(raw: String): String = when (raw) {
        "matters_a_lot" -> "Matters a lot"
        "a_bit" -> "A bit"
        "not_to_me" -> "Not to me"
        "not_now" -> "Not now"
        "done" -> "Done"
        "should_have_shown" -> "Should've shown me"
        "not_useful" -> "Not useful"
        else -> raw
    }

    /** Words for the reason the person gave. */
    fun reason(raw: String): String = NotUsefulReason.entries.firstOrNull { it.raw == raw }?.words
        ?: raw.replace('_', ' ').trim().lowercase()

    /** Words for what Chief did, "Filed" when nothing more is known. */
    fun did(raw: String?): String = when (raw) {
        null -> "Filed"
        "labelled" -> "Labelled"
        "archived" -> "Archived"
        "kept" -> "Kept"
        "unsubscribed" -> "Unsubscribed"
        "handed_off" -> "Handed off"
        else -> spaced(raw).ifEmpty { "Filed" }
    }

    /**
     * What the person wrote: at most 2000 characters read, 300 shown,
     * or null when blank.
     */
    fun clip(element: JsonElement?): String? {
        val raw = element?.string ?: return null
        // Only the first 2000 characters are trimmed and checked, so text after that is ignored.
        val cut = raw.take(2000)
        val trimmed = cut.trim()
        if (trimmed.isEmpty()) return null
        // 299 characters plus the ellipsis make exactly 300.
        val clipped = if (trimmed.length <= 300) trimmed else trimmed.take(299) + "…"
        check(ContractKind.POSTCONDITION, clipped.length <= 300) { "at most 300 characters" }
        return clipped
    }

    fun day(at: Instant): String = dayFormat.format(at.atZone(ZoneId.systemDefault()))

    /**
     * One person's answer, as they gave it, so a card can say it back,
     * with their note and the day when known.
     */
    fun said(answer: String, note: String?, at: Instant?): String {
        // An empty answer fails here.
        pre(answer.isNotEmpty()) { "an answer in words" }
        // An empty note counts as no note, so "You said Done" gets no dangling colon.
        val quote = if (note.isNullOrEmpty()) "" else ": $note"
        val day = if (at == null) "" else ", ${day(at)}"
        val said = "You said $answer$quote$day"
        check(ContractKind.POSTCONDITION, said.startsWith("You said ")) { "the person's answer" }
        return said
    }
}
