package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadActivityEntry
import ai.selrira.chief.client.places.ThreadActivityPage
import ai.selrira.chief.client.places.ThreadStopReceipt
import ai.selrira.chief.client.places.ThreadTurn
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.invariant

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The thread content state for the open thread: the activity loaded back beyond
 * the summaries, the receipts of Stops, which of those are being read again, and
 * notes.
 *
 * [earlier] and [before] move together - a backward page carries its cursor - and
 * every turn in [refreshingStops] has a receipt in [stops].
 */
internal class ChatThreadContent {
    /** Activity loaded back in time, keyed by its turn. */
    var earlier by mutableStateOf(emptyMap<String, List<ThreadActivityEntry>>())

    /**
     * Where that activity reaches back to: the next backward cursor, the empty
     * string once the beginning is reached.
     */
    var before by mutableStateOf(emptyMap<String, String>())

    /** Turns whose earlier activity is being loaded back right now. */
    var loadingActivity: Set<String> by mutableStateOf(emptySet())

    /** Stop receipts keyed by turn. */
    var stops: Map<String, ThreadStopReceipt> by mutableStateOf(emptyMap())

    /** Turns whose receipt is being read again. */
    private var refreshingStops: Set<String> = emptySet()

    /** Notes keyed by what they are about, such as [stopNote] of a turn. */
    var notes: Map<String, String> by mutableStateOf(emptyMap())

    /**
     * Everything the activity record says happened during a turn, ordered by
     * sequence: what is loaded here, then what the summary carried, each entry once.
     */
    fun entries(turn: ThreadTurn): List<ThreadActivityEntry> {
        // Loaded entries come before the summary's, so when two share a seq, the loaded copy is
        // the one kept.
        val seen = mutableSetOf<Int>()
        val listed = (earlier[turn.id].orEmpty() + turn.record.entries)
            .filter { seen.add(it.seq) }
            .sortedBy { it.seq }
        check(ContractKind.POSTCONDITION, listed.map { it.seq }.toSet().size == listed.size) { "each entry once" }
        return listed
    }

    /** Where the loaded entries reach back: the backward cursor, null once there is nothing left. */
    fun activityBefore(turn: ThreadTurn): String? {
        // With no cursor kept here, the summary's cursor is used as it is. A kept empty string
        // becomes null.
        val cursor = before[turn.id] ?: return turn.record.activityBefore
        return cursor.takeIf { it.isNotEmpty() }
    }

    /** A backward page arrived: older events first, in front of the loaded ones. */
    internal fun loaded(page: ThreadActivityPage, turn: String) {
        // Page entries go first, so older events lead. Overlap with the summary is removed later,
        // in entries.
        earlier = earlier + (turn to (page.entries + earlier[turn].orEmpty()))
        // The cursor is stored with the entries to keep the invariant. A null page cursor becomes
        // "", which marks the beginning as reached.
        before = before + (turn to (page.before ?: ""))
        checkInvariant()
    }

    internal fun loading(turn: String, value: Boolean) {
        loadingActivity = if (value) loadingActivity + turn else loadingActivity - turn
    }

    /** A Stop's receipt arrived. */
    internal fun stopped(turn: String, receipt: ThreadStopReceipt) {
        // A later receipt for the same turn replaces the earlier one.
        stops = stops + (turn to receipt)
        checkInvariant()
    }

    /** Marks a turn's receipt as being read again, or no longer. */
    internal fun refreshing(turn: String, value: Boolean) {
        // A turn may be marked only once its receipt is in stops, or the invariant check is
        // broken.
        refreshingStops = if (value) refreshingStops + turn else refreshingStops - turn
        checkInvariant()
    }

    internal fun note(about: String, text: String?) {
        // A null text removes the note.
        notes = if (text == null) notes - about else notes + (about to text)
    }

    /**
     * The invariants, after every transition: a cursor is kept for every turn with
     * earlier entries, and only a turn with a kept receipt is read again.
     */
    fun checkInvariant() {
        invariant(before.keys.containsAll(earlier.keys)) { "earlier entries come with their cursor" }
        invariant(stops.keys.containsAll(refreshingStops)) { "only a kept Stop is read again" }
    }

    /** Whether a stop's receipt is still unobserved and not already being read again. */
    fun awaitsReceipt(turn: String): Boolean {
        val receipt = stops[turn] ?: return false
        // An unknown turn, an observed receipt, or one already being read again is not awaited.
        return receipt.observedAt == null && turn !in refreshingStops
    }

    companion object {
        /** The note key for a turn's stop. */
        fun stopNote(turn: String): String = "stop:$turn"
    }
}
