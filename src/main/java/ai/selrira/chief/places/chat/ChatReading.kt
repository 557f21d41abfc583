package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The reader's place in the message list.
 *
 * A message arriving while the reader is not following is counted, not shown.
 * A review brings an older row into view and tints it.
 */
class ChatReading {

    /** Whether the reader has moved away from the end of the conversation. */
    var away: Boolean by mutableStateOf(false)

    /** Whether anything arrived while the reader was elsewhere. */
    var hasNewContent: Boolean by mutableStateOf(false)

    /** How much arrived while the reader was elsewhere. */
    var newMessages: Int by mutableStateOf(0)

    /** Which row a review brought into view. Cleared by "Jump to latest". */
    var highlighted: String? by mutableStateOf(null)

    /** A place to be brought into view. [serial] makes asking for the same id
     *  twice a real request. */
    var target: Target? by mutableStateOf(null)

    /** Bumped by "Jump to latest" — an instruction to follow again, even if the
     *  list never left the newest message. */
    var latestSerial: Long by mutableStateOf(0L)

    /** The reading place in force through an update. */
    var anchor: Anchor? = null
        /**
         * This is plain state, not Compose state, so setting it never triggers recomposition. Only
         * save changes it.
         */
        private set

    /** Whether an update is being rebuilt at [anchor]. */
    var restoring: Boolean by mutableStateOf(false)

    /**
     * Target is a data class. Without a growing serial, reviewing the same id twice would give
     * equal Targets and look like no new request.
     */
    private var serial = 0L

    /**
     * Following needs both: being at the bottom and having no highlighted row.
     */
    val following: Boolean get() = !away && highlighted == null

    init {
        checkInvariant()
    }

    // -- inputs --------------------------------------------------------

    /** An update is about to rebuild the list to [anchor]. */
    fun restoreAt(anchor: Anchor) {
        pre(anchor.id.isNotEmpty() && anchor.offset >= 0) { "a visible row and offset" }
        save(anchor)
        // During a restore the reader counts as away, so content that arrives is counted instead
        // of followed.
        away = true
        restoring = true
        checkInvariant()
    }

    /** The update has been reapplied at the anchor. */
    fun restored() {
        restoring = false
    }

    fun readerMoved(fromBottom: Int, atBottomThreshold: Int) {
        pre(fromBottom >= 0 && atBottomThreshold >= 0) { "a distance above the bottom" }
        // The threshold is inclusive. With a threshold of 48, a distance of exactly 48 still
        // counts as at the bottom.
        away = fromBottom > atBottomThreshold
        if (!away) {
            hasNewContent = false
            newMessages = 0
            // With no row still to reach, a reader back at the bottom drops the
            // highlight so the list follows again.
            if (target == null) highlighted = null
        }
        post(fromBottom > atBottomThreshold || target != null || following) { "a reader at the bottom follows" }
        checkInvariant()
    }

    fun contentArrived(count: Int = 0) {
        pre(count >= 0) { "a count of messages" }
        if (!following) {
            hasNewContent = true
            // With the default count of 0, only hasNewContent is set. The button then reads "New
            // messages" with no number.
            newMessages += count
        }
        // With nothing added the count stays.
        checkInvariant()
    }

    /** Review one row: bring it into view and tint it. */
    fun review(id: String) {
        pre(id.isNotEmpty()) { "a row to review" }
        // A review overrides any restore in progress.
        restoring = false
        away = true
        serial += 1
        target = Target(id, serial)
        highlighted = id
        post(target?.id == id && highlighted == id) {
            "the row is brought into view and tinted"
        }
        checkInvariant()
    }

    /** A row the reader asked for has been reached. It stays tinted. */
    fun reachedTarget() {
        val current = target ?: return
        val id = current.id ?: return
        // The highlight stays, so following remains paused until the reader returns to the bottom
        // with no target.
        target = null
        // The tint is not touched here: arriving somewhere is not leaving it.
        post(highlighted == id || highlighted == null) { "the row reached stays tinted" }
    }

    /**
     * The row set changed. A highlight whose row is gone moves to the row
     * [successor] names, when that is still one of the rows; otherwise the
     * highlight and any pending target are cleared.
     */
    fun rowsChanged(ids: List<String>, successor: (String) -> String?) {
        // An empty row set changes nothing, so the highlight and target are left as they are.
        if (ids.isEmpty()) return
        highlighted?.let { current ->
            if (current !in ids) {
                val next = successor(current)
                if (next != null && next in ids) {
                    highlighted = next
                    // Only a pending target moves with the highlight. A fresh serial makes the
                    // move a new request.
                    if (target != null) {
                        serial += 1
                        target = Target(next, serial)
                    }
                } else {
                    // Both are cleared together so that the target never names a row other than
                    // the highlighted one.
                    highlighted = null
                    target = null
                }
            }
        }
        post(highlighted == null || highlighted in ids) {
            "a highlighted row is one of the rows"
        }
        checkInvariant()
    }

    /** Back to the living end: nothing highlighted, nothing to tint, no count. */
    fun jumpToLatest() {
        highlighted = null
        target = null
        away = false
        hasNewContent = false
        newMessages = 0
        anchor = null
        restoring = false
        // The serial is bumped even when nothing else changed, so the list is told to follow
        // again.
        latestSerial += 1
        post(following && !hasNewContent) { "following the newest message" }
        checkInvariant()
    }

    /** "Show earlier messages": the reader leaves the end. */
    fun showEarlier() {
        away = true
        checkInvariant()
    }

    fun save(anchor: Anchor) {
        this.anchor = anchor
    }

    fun checkInvariant() {
        invariant(target == null || target?.id == highlighted) {
            "the row brought into view is the one tinted"
        }
        invariant(highlighted == null || !following) { "a highlighted row pauses following" }
        // A positive count implies hasNewContent. hasNewContent may still be true with a count of
        // 0.
        invariant(newMessages >= 0 && (newMessages == 0 || hasNewContent)) { "new messages are something new" }
    }

    data class Anchor(val id: String, val offset: Int)
    data class Target(val id: String, val serial: Long)

    companion object {
        /** What the button says. "Jump to latest" is the only thing it ever
         *  offers; the number says how much is waiting down there. */
        fun jumpWords(newMessages: Int, hasNewContent: Boolean): String {
            pre(newMessages >= 0) { "a count of messages" }
            val action = "Jump to latest"
            val phrase = when {
                // A count of 1 gives "1 new message · Jump to latest", and 3 gives "3 new messages
                // · Jump to latest". A count of 0 with new content gives "New messages · Jump to
                // latest".
                newMessages == 1 -> "1 new message \u00b7 $action"
                newMessages > 1 -> "$newMessages new messages \u00b7 $action"
                hasNewContent -> "New messages \u00b7 $action"
                else -> action
            }
            check(ContractKind.POSTCONDITION, phrase.endsWith(action)) { "Jump to latest" }
            return phrase
        }
    }
}
