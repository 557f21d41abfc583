/*
 * Fetches the sidebar directory from the `chief_directory` tool and holds it as an immutable
 * snapshot. `readDirectory` makes the call, inside the attempt's directory trace context when
 * there is one, then parses the answer with `Directory.of` and checks that no person id repeats.
 * `Directory` answers lookups by key and builds adjusted copies: `overlaid` lays the device's read
 * and mute marks over the server's counts, and `archiving` removes keys the device is archiving
 * and drops restored keys from the archive list. Both copies go through the private `copy`, which
 * carries earlier, waiting, counts and arrangement over unchanged.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.JourneyAttempt
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/** `chief_directory`: who lives in this place. */
suspend fun readDirectory(client: ToolClient, tag: String?, attempt: JourneyAttempt? = null): Directory {
    // A null tag is allowed, but an empty string fails the precondition, as does any tag longer
    // than 40 characters.
    pre(tag == null || tag.length in 1..40) { "a tag of 1 to 40 characters" }
    val input = ChiefJson.objectOf("tag" to tag)
    // When the attempt carries a directory trace, the call runs inside that context.
    val trace = attempt?.directoryTrace
    val answer = if (trace != null) {
        withContext(trace) {
            client.call("chief_directory", input, attempt)
        }
    } else {
        client.call("chief_directory", input, attempt)
    }
    val directory = Directory.of(answer)
    // `Directory.of` already drops repeated ids with `distinctBy`, keeping the first one, so this
    // postcondition holds whenever the parse ran.
    post(directory.people.map { it.id }.toSet().size == directory.people.size) { "each person once" }
    return directory
}

/**
 * What `chief_directory` answers: the Chief row, the people, agents and spaces, the plain rows, what
 * is archived or earlier, the caps with their guests, what is waiting, and the sidebar's arrangement.
 */
class Directory(
    val chief: DirectoryChief?,
    val people: List<DirectoryPerson>,
    val agentRows: List<DirectoryAgent>,
    val spaces: List<DirectorySpace>,
    val rows: List<DirectoryRow>,
    val archived: List<DirectoryArchived>,
    val earlier: List<DirectoryEarlier>,
    val caps: List<DirectoryCap>,
    val waiting: List<DirectoryWaiting>,
    val waitingTotal: DirectoryWaitingTotal?,
    val counts: DirectoryCounts,
    /** Whether the server keeps an arrangement for this sidebar. */
    val arranges: Boolean,
    val arrangement: DirectoryLayout,
) {
    /** How a key is listed: shown, listed but hidden, or not at all. */
    enum class Listing { LISTED, HIDDEN, NONE }

    /**
     * Each getter filters `caps` again on every access, and the two lists split every cap between
     * them by whether its state is exactly "live".
     */
    val liveCaps: List<DirectoryCap> get() = caps.filter { it.state == "live" }
    val inactiveCaps: List<DirectoryCap> get() = caps.filter { it.state != "live" }

    /**
     * Rows are deduplicated by `rowKey` during parsing, so at most one row can match.
     */
    fun row(key: String): DirectoryRow? = rows.firstOrNull { it.rowKey == key }

    fun listing(key: String): Listing {
        // Each source that knows the key adds one Boolean, and a source that does not match adds
        // nothing. People, cap guests and the chief row always add false, so they count as shown,
        // while rows, agents and spaces add their own hidden flag.
        val hidden = listOfNotNull(
            row(key)?.hidden,
            people.firstOrNull { it.rowKey == key || it.archiveKey == key }?.let { false },
            agentRows.firstOrNull { it.rowKey == key || it.archiveKey == key }?.hidden,
            spaces.firstOrNull { it.rowKey == key || it.archiveKey == key }?.hidden,
            caps.flatMap { it.guests }.firstOrNull { it.archiveKey == key }?.let { false },
            if (key == "chief" && chief != null) false else null,
        )
        // For example, a key found only in a row with hidden true gives [true], which is HIDDEN.
        // If the same key is also a person's archiveKey, the list is [true, false], which is
        // LISTED. A key that no source knows gives an empty list, which is NONE.
        return when {
            hidden.isEmpty() -> Listing.NONE
            hidden.any { !it } -> Listing.LISTED
            else -> Listing.HIDDEN
        }
    }

    /**
     * Only `rowKey` is compared; entries with a null `rowKey` never match.
     */
    fun isArchived(key: String): Boolean = archived.any { it.rowKey == key }

    /** The device's own marks over the wire: [read] keys (or [all]) read, [muted] per key. */
    fun overlaid(read: Set<String>, all: Boolean, muted: Map<String, Boolean>): Directory {
        // With nothing to overlay, the same instance is returned rather than a copy.
        if (read.isEmpty() && !all && muted.isEmpty()) return this
        // With `all`, every entry counts as read, even one whose key is null.
        fun reads(key: String?) = all || (key != null && key in read)
        return copy(
            chief = chief?.let {
                // The chief row uses the literal key "chief". Reading it zeroes unread and news
                // and clears markedUnread, and a mute entry replaces the server's value. For
                // example, muted {"chief": true} with nothing read changes only muted.
                if (reads("chief") || muted["chief"] != null) it.copy(
                    unread = if (reads("chief")) 0 else it.unread,
                    markedUnread = if (reads("chief")) false else it.markedUnread,
                    news = if (reads("chief")) 0 else it.news,
                    muted = muted["chief"] ?: it.muted,
                ) else it
            },
            people = people.map {
                val key = it.rowKey
                if (reads(key) || muted[key] != null) it.copy(
                    unread = if (reads(key)) 0 else it.unread,
                    markedUnread = if (reads(key)) false else it.markedUnread,
                    news = if (reads(key)) 0 else it.news,
                    muted = muted[key] ?: it.muted,
                ) else it
            },
            agentRows = agentRows.map {
                // Agent rows have no markedUnread, so a read clears only the two counts.
                val key = it.rowKey
                if (reads(key) || muted[key] != null) it.copy(
                    unread = if (reads(key)) 0 else it.unread,
                    news = if (reads(key)) 0 else it.news,
                    muted = muted[key] ?: it.muted,
                ) else it
            },
            spaces = spaces.map { it.overlaid(reads(it.rowKey), muted[it.rowKey]) },
            rows = rows.map {
                // On plain rows unread is a flag, so a read sets it to false instead of zeroing a
                // count.
                if (reads(it.rowKey) || muted[it.rowKey] != null) it.copy(
                    unread = if (reads(it.rowKey)) false else it.unread,
                    muted = muted[it.rowKey] ?: it.muted,
                ) else it
            },
        )
    }

    /** The device's archive marks over the wire: [archiving] keys leave the list, [restoring] ones the archive. */
    fun archiving(archiving: Set<String>, restoring: Set<String>): Directory {
        if (archiving.isEmpty() && restoring.isEmpty()) return this
        // Only `archiving` hides entries. `restoring` only removes keys from `archived` and does
        // not bring anything back into the other lists.
        fun gone(key: String?) = key != null && key in archiving
        return copy(
            people = people.filterNot { gone(it.rowKey) || gone(it.archiveKey) },
            agentRows = agentRows.filterNot { gone(it.rowKey) || gone(it.archiveKey) },
            spaces = spaces.filterNot { gone(it.rowKey) || gone(it.archiveKey) },
            rows = rows.filterNot { gone(it.rowKey) },
            caps = caps.map { cap -> cap.copy(guests = cap.guests.filterNot { gone(it.archiveKey) }) },
            archived = archived.filterNot { it.rowKey != null && it.rowKey in restoring },
        )
    }

    /**
     * Only the listed fields can change in a copy; every other field is passed through from this
     * instance.
     */
    private fun copy(
        chief: DirectoryChief? = this.chief,
        people: List<DirectoryPerson> = this.people,
        agentRows: List<DirectoryAgent> = this.agentRows,
        spaces: List<DirectorySpace> = this.spaces,
        rows: List<DirectoryRow> = this.rows,
        archived: List<DirectoryArchived> = this.archived,
        caps: List<DirectoryCap> = this.caps,
    ) = Directory(chief, people, agentRows, spaces, rows, archived, earlier, caps, waiting, waitingTotal, counts,
        arranges, arrangement)

    companion object {
        /** Reads the answer; entries that don't read are dropped, an answer that isn't an object is unreadable. */
        fun of(answer: JsonElement): Directory {
            // An answer that is not a JSON object throws at once, before any field is read.
            if (answer.obj == null) throw ChiefError.unreadable("chief_directory")
            // A missing or non-array key gives an empty list. Entries whose reader returns null
            // are skipped.
            fun <T> list(key: String, read: (JsonElement) -> T?): List<T> =
                answer[key].array.orEmpty().mapNotNull(read)
            // `arranges` is true when an arrangement object is present or the flag is true. When
            // the key is absent, an empty object is parsed as the layout instead.
            val layout = answer["arrangement"]
            return Directory(
                chief = DirectoryChief.of(answer["chief"]),
                people = list("people", DirectoryPerson::of).distinctBy { it.id },
                agentRows = list("agents", DirectoryAgent::of).distinctBy { it.id },
                spaces = list("spaces", DirectorySpace::of).distinctBy { it.id },
                rows = list("rows", DirectoryRow::of).distinctBy { it.rowKey },
                archived = list("archived", DirectoryArchived::of),
                earlier = list("earlier", DirectoryEarlier::of),
                caps = list("caps", DirectoryCap::of).distinctBy { it.capId },
                waiting = list("waiting", DirectoryWaiting::of).distinctBy { it.key },
                waitingTotal = answer["waitingTotal"]?.let(DirectoryWaitingTotal::of),
                counts = DirectoryCounts.of(answer["counts"]),
                arranges = layout.obj != null || answer["arranges"].bool == true,
                arrangement = DirectoryLayout.of(layout ?: kotlinx.serialization.json.JsonObject(emptyMap())),
            )
        }
    }
}
