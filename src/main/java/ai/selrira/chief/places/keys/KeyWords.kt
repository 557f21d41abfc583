package ai.selrira.chief.places.keys

import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.places.KeyCapability
import ai.selrira.chief.client.places.UseEvent
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.PillTone
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.text.Regex

object KeyWords {
    /**
     * The mark on a key's square: the first ASCII letter or digit of its name,
     * uppercased, or the key icon when the name has none.
     */
    fun letter(name: String): KeyMark {
        // Only ASCII counts, so "Élan" gives "L" and "  my-key" gives "M".
        val first = name.firstOrNull { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' }
        return if (first != null) {
            val letter = first.uppercase()
            // Uppercasing an ASCII letter or digit always yields one character.
            post(letter.length == 1) { "one letter" }
            KeyMark.Letter(letter)
        } else {
            KeyMark.Icon(ChiefIcon.KEY)
        }
    }

    /**
     * An ability's plain name. Prefers the given title; else derives a human
     * name from the operation id, with the part before its first dot stripped.
     */
    fun ability(
        title: String?,
        op: String,
    ): String {
        pre(op.isNotEmpty()) { "an operation" }
        // With no dot the whole id is kept: "mail.sendMessage" gives "sendMessage", and "ping"
        // stays "ping".
        val derived = op.substringAfter(".")
        val source = title?.takeIf { it.isNotEmpty() } ?: derived
        val cleaned =
            source.trim().let { s ->
                if (s.matches(Regex("^[A-Za-z0-9_.\\-]+$"))) {
                    // "sendMessage" becomes "send message", and "list_all-files" becomes "list all
                    // files".
                    s
                        .replace(Regex("([a-z0-9])([A-Z])"), "$1 $2")
                        .replace(Regex("[_.\\-]+"), " ")
                        .trim()
                        .lowercase()
                } else {
                    s
                }
            }
        // A whitespace-only title, or an op like "x." with nothing after its dot, trims to empty
        // and falls back to the raw op.
        val result = cleaned.replaceFirstChar { it.uppercase() }.ifEmpty { op }
        check(ContractKind.POSTCONDITION, result.isNotEmpty()) { "an ability has a name" }
        return result
    }

    fun ability(capability: KeyCapability): String = ability(capability.title, capability.op)

    /**
     * What an ability is for, where it said so: its own description, thinned
     * to the words a person reads - markdown stripped, whitespace squeezed, cut
     * at the end of its first sentence and kept to 160 characters. An ability
     * that brought no description answers nothing, and the caller shows only
     * the plain name; none is shown twice over.
     */
    fun about(capability: KeyCapability): String? {
        // Only a missing description answers nothing here; an empty one is dropped below.
        val raw = capability.description ?: return null
        val words =
            raw
                .replace(Regex("[`*_#>]+"), "")
                .replace(Regex("\\s+"), " ")
                .trim()
        // A stop must be followed by whitespace or the end, so "v1.2" does not cut the sentence.
        // "Sends mail. Then more" keeps "Sends mail.".
        val firstSentence = Regex("[.!?](\\s|$)").find(words)
        val sentence = if (firstSentence != null) words.substring(0, firstSentence.range.first + 1) else words
        val trimmed =
            if (sentence.length > 160) {
                // 157 characters plus the ellipsis make exactly 160.
                sentence.take(157) + "\u2026"
            } else {
                sentence
            }
        // A description whose letters only repeat the name adds nothing.
        val duplicatesName =
            trimmed.lowercase().filter(Char::isLetter) == ability(capability).lowercase().filter(Char::isLetter)
        val result = trimmed.takeIf { it.isNotEmpty() && !duplicatesName }
        check(ContractKind.POSTCONDITION, (result?.length ?: 0) <= 160) { "a short sentence, or none" }
        return result
    }

    /**
     * What happened on one line of Recent use. Chief's own operations say what
     * happened to the key; any other operation takes the name of the row's
     * ability with that op, and failing that the prettified operation id, so
     * nothing is ever shown as a raw operation id.
     */
    fun happened(
        event: UseEvent,
        row: KeyRow,
    ): String =
        when (event.what) {
            "key.remove" -> "Removed"
            "key.rename" -> "Renamed"
            "key.disable" -> "Turned off"
            "key.enable" -> "Turned on"
            "key.settings" -> "Settings changed"
            "key.notes" -> "Notes changed"
            "key.mcp.refresh" -> "Listed its tools again"
            "key.google", "key.microsoft", "key.evernote" -> "Connected"
            "key.local" -> "Registered"
            "key.folder.exclude" -> "Folder excluded"
            "key.folder.include" -> "Folder read again"
            "key.try" -> "Tried"
            else ->
                row.summary.capabilities
                    .firstOrNull { it.op == event.what }
                    ?.let(::ability) ?: if (event.what.isEmpty()) "Something happened" else ability(null, event.what)
        }

    /** The zone in which dates are read. */
    val zone: ZoneId get() = ZoneId.systemDefault()

    /**
     * The one line a person reads for a connection: its name, that it is
     * connected, what it is connected as, and how many of something it brought.
     */
    fun connected(
        name: String,
        asName: String? = null,
        count: Int? = null,
        unit: String = "tool",
    ): String {
        pre(name.isNotEmpty() && unit.isNotEmpty()) { "a connection's name, and what it counts" }
        // A null or empty asName adds nothing. ("Drive", "work", 3) gives "Drive is connected as
        // work · 3 tools".
        val who = asName.orEmpty().let { if (it.isEmpty()) "" else " as $it" }
        val have = count?.let { " · " + count(it, unit) }.orEmpty()
        val line = "$name is connected$who$have"
        post(line.startsWith("$name is connected")) { "the name, then that it is connected" }
        return line
    }

    /**
     * How many of something, said the way a person would say it: one tool, two
     * tools. `0` counts too.
     */
    fun count(
        n: Int,
        noun: String,
    ): String {
        pre(n >= 0 && noun.isNotEmpty()) { "a count of something" }
        // Only 1 is singular, and the plural just adds "s": 0 tools, 1 tool, 2 tools.
        return "$n $noun${if (n == 1) "" else "s"}"
    }

    /** How long ago, in whole minutes, hours or days. */
    fun ago(
        at: Instant,
        now: Instant,
    ): String {
        // Seconds truncate, so 7199 s reads "1 hour ago"; a future `at` gives a negative count and
        // reads "just now".
        val secs = Duration.between(at, now).seconds
        return when {
            secs < 60 -> "just now"
            secs < 3600 -> count((secs / 60).toInt(), "minute") + " ago"
            secs < 86_400 -> count((secs / 3600).toInt(), "hour") + " ago"
            else -> count((secs / 86_400).toInt(), "day") + " ago"
        }
    }

    /**
     * A date a person can read: today is the time, this year is the short
     * date, and anything older carries its year. Text that is not a date is
     * shown as it came.
     */
    fun past(
        text: String,
        now: Instant,
    ): String {
        // Text that ChiefTime.date cannot read comes back unchanged.
        val at = ChiefTime.date(text) ?: return text
        val day = at.atZone(zone)
        val today = now.atZone(zone)
        return when {
            // Today means the same calendar date in the device zone, not the last 24 hours.
            day.toLocalDate() == today.toLocalDate() ->
                DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(Locale.getDefault()).format(day)
            day.year == today.year -> DateTimeFormatter.ofPattern("d MMM", Locale.getDefault()).format(day)
            else -> DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault()).format(day)
        }
    }

    /** When a credential runs out, counted in whole days. */
    fun expiry(
        ends: Instant,
        now: Instant,
    ): String {
        // Callers must not pass an expiry that has already come.
        pre(ends.isAfter(now)) { "a time still to come" }
        // Days round up: 25 hours gives 2, "Expires in 2 days". Anything within 24 hours gives 1
        // and then reads today or tomorrow by calendar date.
        val days = Math.ceil(Duration.between(now, ends).seconds / 86_400.0).toInt()
        return when {
            days > 1 -> "Expires in $days days"
            ends.atZone(zone).toLocalDate() == now.atZone(zone).toLocalDate() -> "Expires today"
            else -> "Expires tomorrow"
        }
    }

    /**
     * Who a line on Recent use was for - the person and the agent that were
     * named, and what it came through - or nothing at all, when none was named.
     */
    fun who(event: UseEvent): String? {
        val people = listOfNotNull(event.person?.title, event.agent?.title)
        // Person "Ops" and agent "Bot" give "Ops's Bot"; either one alone is shown bare.
        val who = people.takeIf { it.isNotEmpty() }?.joinToString("'s ")
        val via = event.cap?.title
        return when {
            via != null && who != null -> "$who through $via"
            via != null -> via
            else -> who
        }
    }

    /**
     * A use's outcome as the words and tone a person reads; an outcome chief
     * does not know is shown capitalised, in a plain tone.
     */
    fun outcome(outcome: String): Pair<String, PillTone> =
        when (outcome) {
            "ok" -> "Done" to PillTone.OK
            "done" -> "Done" to PillTone.OK
            "waiting" -> "Waiting" to PillTone.WAITING
            "denied" -> "Denied" to PillTone.BAD
            "failed" -> "Failed" to PillTone.BAD
            else -> (outcome.ifEmpty { "Unknown" }).replaceFirstChar { it.uppercase() } to PillTone.PLAIN
        }

    /** "a, b and c" for a list. */
    fun list(words: List<String>): String {
        // Two words give "a and b", with no comma.
        pre(words.isNotEmpty()) { "something to list" }
        return when (words.size) {
            1 -> words.first()
            else -> words.dropLast(1).joinToString(", ") + " and " + words.last()
        }
    }
}
