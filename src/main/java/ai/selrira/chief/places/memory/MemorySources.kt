package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ChiefInstant
import ai.selrira.chief.client.places.Coverage
import ai.selrira.chief.client.places.FirstRead
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.theme.ChiefIcon
import java.time.Instant

/**
 * icon and openWords match on label text, so renaming a label in `known` needs the same change
 * there, or the kind falls to the doc glyph and the generic open words.
 */
object MemorySources {
    /**
     * Raw account kinds mapped onto the display label a person knows them by.
     * A kind matches a key exactly or as a `key_` prefix.
     */
    private val known: List<Pair<List<String>, String>> = listOf(
        listOf("gmail") to "Gmail",
        listOf("calendar", "google_calendar") to "Calendar",
        listOf("google_doc", "gdocs", "drive", "google_drive") to "Drive",
        listOf("evernote") to "Evernote",
        listOf("obsidian") to "Obsidian",
        listOf("granola") to "Granola",
        listOf("imessage") to "Messages",
        listOf("whatsapp") to "WhatsApp",
        listOf("zoom") to "Zoom",
        listOf("agent_session", "claude_code", "codex") to "Claude Code and Codex sessions",
        listOf("git_commit") to "Git commits",
        listOf("chief_statement") to "Remembered",
        listOf("chief_conversation") to "Conversations with Chief",
        listOf("memory_view") to "Your agents' views",
        listOf("desktop_contacts", "macos_contacts") to "Contacts",
        // Matches any `staff_`-prefixed kind
        listOf("staff_") to "Your agents' notes",
    )

    /**
     * The display name for a raw account kind. Known kinds match exactly or
     * by their `key_` prefix; anything else falls through to a humanized form.
     * Never empty.
     */
    fun label(raw: String): String {
        val kind = raw.lowercase()
        // The first matching entry wins. A key ending in `_` is already a prefix and the others
        // gain one, so "gmail_work" is Gmail but "gmailx" is not.
        known.firstOrNull { (keys, _) ->
            keys.any { key -> kind == key || kind.startsWith(if (key.endsWith("_")) key else key + "_") }
        }?.let { return it.second }

        // Humanizes the raw text and keeps its case after the first letter: "my-notes_App" becomes
        // "My notes App"; "__" or blank text becomes "A source".
        val words = raw.replace("_", " ").replace("-", " ").trim()
        val name = if (words.isEmpty()) "A source"
        else words.replaceFirstChar { it.uppercase() }
        check(ContractKind.POSTCONDITION, name.isNotEmpty()) { "a source has a name" }
        return name
    }

    /**
     * The tile's glyph for a raw account kind, chosen by its label; a doc
     * when no named glyph fits.
     */
    fun icon(raw: String): PlaceIcon = when (label(raw)) {
        "Gmail" -> PlaceIcon.MAIL
        "Messages", "WhatsApp" -> PlaceIcon.MESSAGE
        "Calendar" -> PlaceIcon.CALENDAR
        "Claude Code and Codex sessions", "Git commits" -> PlaceIcon.TERMINAL
        "Conversations with Chief" -> PlaceIcon.of(ChiefIcon.CHAT)
        "Remembered", "Your agents' views" -> PlaceIcon.of(ChiefIcon.MEMORY)
        "Contacts" -> PlaceIcon.of(ChiefIcon.PERSON)
        "Your agents' notes" -> PlaceIcon.of(ChiefIcon.AGENT)
        else -> PlaceIcon.DOC
    }

    /**
     * The words for opening an original: named for the services that have
     * their own place to open it, generic otherwise.
     */
    fun openWords(kind: String?): String = when (kind?.let { label(it) }) {
        "Gmail" -> "Open in Gmail"
        "Calendar" -> "Open in Calendar"
        "Drive" -> "Open in Drive"
        "Evernote" -> "Open in Evernote"
        else -> "Open the original"
    }

    /**
     * Shelf rows grouped by source — coverage when it has landed, the first
     * read as the fallback, arriving sources ahead of their first original.
     * One row per label, whichever surface named it, via the map above.
     */
    fun summaries(coverage: Coverage?, read: FirstRead?): List<MemorySourceSummary> {
        // One tally per label.
        val tallies = LinkedHashMap<String, Tally>()
        val imported = coverage?.sources.orEmpty()
        for (source in imported) {
            val label = label(source.sourceName)
            val tally = tallies.getOrPut(label) { Tally() }
            // Null or negative counts become 0, which keeps every total non-negative for the check
            // below.
            val originals = maxOf(0, source.originals ?: 0)
            // Counts are summed per raw kind, so a kind listed twice adds up.
            tally.sources[source.sourceName] = (tally.sources[source.sourceName] ?: 0) + originals
            tally.originals += originals
            tally.through = latest(tally.through, ChiefInstant.parse(source.through))
            // Once any source under a label is arriving, the row stays arriving.
            tally.arriving = tally.arriving || source.arriving == true
            val key = source.key
            // Keys form a set, so openQuestions counts distinct non-empty keys.
            if (!key.isNullOrEmpty()) tally.keys += key
        }

        // The first read counts originals only for labels coverage has not shown.
        val covered = tallies.keys.toSet()
        val first = read?.read.orEmpty()
        for (family in first) {
            val kind = family.source
            if (kind.isNullOrEmpty()) continue
            val label = label(kind)
            val tally = tallies.getOrPut(label) { Tally() }
            // Originals are added only for labels coverage has not recorded, so the first read
            // never adds to coverage's counts.
            if (label !in covered) {
                val originals = maxOf(0, family.originals ?: 0)
                tally.sources[kind] = (tally.sources[kind] ?: 0) + originals
                tally.originals += originals
            }
            // Dates widen either way; `since` comes only from the first read, so a label seen only
            // in coverage keeps it null.
            tally.since = earliest(tally.since, ChiefInstant.parse(family.firstAt))
            tally.through = latest(tally.through, ChiefInstant.parse(family.lastAt))
        }
        // An arriving kind with nothing recorded gets a zero count, so the row still names it.
        for (kind in read?.arriving.orEmpty()) {
            val label = label(kind)
            val tally = tallies.getOrPut(label) { Tally() }
            if (tally.sources.isEmpty()) tally.sources[kind] = 0
            tally.arriving = true
        }

        // One row per label, because tallies are keyed by label. `by` lists kinds by count,
        // highest first, with ties by name; rows are ordered the same way by originals, then by
        // label.
        val summaries = tallies.map { (label, tally) ->
            MemorySourceSummary(
                label = label,
                sources = tally.sources.entries
                    .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                    .map { it.key },
                originals = tally.originals,
                since = tally.since,
                through = tally.through,
                arriving = tally.arriving,
                keys = tally.keys.size,
            )
        }.sortedWith(compareByDescending<MemorySourceSummary> { it.originals }.thenBy { it.label })
        post(
            summaries.map { it.label }.toSet().size == summaries.size &&
                summaries.all { it.originals >= 0 },
        ) { "each source once, counted" }
        return summaries
    }

    /**
     * Per-label accumulator: originals by raw kind, the date span, the arriving flag and distinct
     * open keys.
     */
    private class Tally {
        val sources = LinkedHashMap<String, Int>()
        var originals = 0
        var since: Instant? = null
        var through: Instant? = null
        var arriving = false
        val keys = LinkedHashSet<String>()
    }

    /**
     * Why reading is not complete — impediments first, then the first read's
     * missing families, then channels that were only partly approved or are
     * connected but have produced nothing yet.
     */
    fun gaps(read: FirstRead?): List<MemoryGap> {
        // Without a first read there is nothing to explain.
        if (read == null) return emptyList()
        val seen = mutableSetOf<String>()
        val out = mutableListOf<MemoryGap>()
        val impediments = read.impediments
        // Missing families carry no source, so gap() takes the name from the key's second part.
        val families = read.missing.map { connector -> connector to null }
        // Impediments lead, then missing families; each key once.
        for ((key, source) in impediments + families) {
            // Empty keys are skipped because gap() requires one; a key already listed as an
            // impediment is not repeated as a missing family.
            if (key.isEmpty() || !seen.add(key)) continue
            out += gap(key, source)
        }

        for (connector in read.channels) {
            val label = label(connector.channel)
            if (connector.declinedScopes.isNotEmpty() && seen.add("declined:${connector.channel}")) {
                out += MemoryGap(
                    id = "declined:${connector.channel}",
                    text = "$label wasn't fully approved, so Chief reads only part of it.",
                    reconnect = true,
                )
                // A declined channel never also gets the empty-channel gap.
                continue
            }
            // Reachable, never landed, nothing read and no error reported.
            val quietlyEmpty = connector.reachable == true &&
                connector.declinedScopes.isEmpty() &&
                connector.firstLandedAt == null &&
                (connector.recordsRead ?: 0) == 0 &&
                !connector.reportsError
            // A null recordsRead counts as none. The prefixed id keeps a channel that is listed
            // twice to one gap.
            if (quietlyEmpty && seen.add("empty:${connector.channel}")) {
                out += MemoryGap(
                    id = "empty:${connector.channel}",
                    text = "$label is connected, and nothing has arrived from it yet.",
                    reconnect = false,
                )
            }
        }
        post(out.map { it.id }.toSet().size == out.size) { "each gap once" }
        return out
    }

    /**
     * A null instant means unknown, so the other one wins; when both are null the result stays
     * null.
     */
    private fun earliest(a: Instant?, b: Instant?): Instant? =
        if (a == null) b else if (b == null) a else minOf(a, b)

    private fun latest(a: Instant?, b: Instant?): Instant? =
        if (a == null) b else if (b == null) a else maxOf(a, b)

    /**
     * One gap for an impediment key (`kind:source`) and the source it names,
     * falling back to the key's second part.
     */
    private fun gap(key: String, source: String?): MemoryGap {
        pre(key.isNotEmpty()) { "a gap has its key" }
        // Only the first two parts matter: "connector:gmail_work" with no source names Gmail, and
        // a key without ':' names "A source".
        val parts = key.split(":")
        val name = label(source ?: parts.getOrElse(1) { "a source" })
        // Any harness key other than "harness:no_device" gets the update message; unknown kinds
        // get a generic line.
        return when (parts.firstOrNull().orEmpty()) {
            "harness" -> if (key == "harness:no_device") MemoryGap(
                id = key,
                text = "No machine of yours has connected yet, so Chief can search " +
                    "what it has read but not understand it. Install Chief on your Mac.",
                reconnect = false,
            ) else MemoryGap(
                id = key,
                text = "None of your machines can do the understanding step yet. " +
                    "Update the Chief app and turn on local intelligence.",
                reconnect = false,
            )
            "learning" -> MemoryGap(
                id = key,
                text = "Learning from your conversations, sessions and mail is off " +
                    "for your account. Everything stays searchable.",
                reconnect = false,
            )
            "connector" -> MemoryGap(
                id = key,
                text = "$name reported a problem, so it may be behind. Reconnect it in Connections.",
                reconnect = true,
            )
            "source_backfill" -> MemoryGap(
                id = key,
                text = "Reading $name's history stopped partway. Chief tries again.",
                reconnect = false,
            )
            "coverage" -> MemoryGap(
                id = key,
                text = "Reading part of $name's history failed. Chief tries again.",
                reconnect = false,
            )
            else -> MemoryGap(id = key, text = "Something stands in the way of reading $name.", reconnect = false)
        }
    }
}
