package ai.selrira.chief.theme

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Allows held for their window — held, not sent: the Undo can still take them
 * back until the window has passed.
 */
internal object HeldAllows {

    /** Whose tap a held Allow answers to, bumped by [clear]. */
    private var account = 0

    /**
     * Captured by callers and passed to unconfirmed, so a clear() in between silences the notice.
     */
    val accountNow: Int
        get() = account

    /** One per key — a second hold under the same key replaces the first. */
    class Held(
        val entry: HeldAllowEntry,
        val undo: suspend () -> String?,
        val undone: suspend (ChiefError?) -> Unit,
        private val settled: suspend () -> Unit,
        val timer: Job,
    )

    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate + Boundary.work,
    )
    private val all = mutableStateMapOf<String, Held>()
    val notices = mutableStateListOf<String>()
    private var next = 0L

    /** The newest held Allow. */
    val latest: HeldAllowEntry?
        get() = all.values.map { it.entry }.maxByOrNull { it.order }

    /** The held Allow under this key, while it is still held. */
    fun entry(key: String): HeldAllowEntry? = all[key]?.entry

    private fun checkInvariant() {
        invariant(all.all { (key, held) -> held.entry.key == key && !held.timer.isCancelled }) {
            "each held Allow is under its key, with its timer"
        }
        invariant(notices.size <= 5 && notices.toSet().size == notices.size) {
            "a bounded list, each notice once"
        }
    }

    /**
     * Hold an allowance for its window. Re-holding under the same key replaces
     * the old hold and cancels its timer.
     */
    fun hold(
        key: String,
        words: String,
        effectiveAtMs: Long,
        undo: suspend () -> String?,
        undone: suspend (ChiefError?) -> Unit,
        settled: suspend () -> Unit,
    ) {
        pre(key.isNotEmpty() && words.isNotEmpty()) { "a held Allow has a key and words" }
        all.remove(key)?.timer?.cancel()
        // A fresh hold under this key is no longer being undone.
        undoing.remove(key)
        val entry = HeldAllowEntry(key, words, effectiveAtMs, ++next)
        // Lazy, then started through the checked write below: a coroutine that runs on
        // another thread can land its write before the timer that owned it is known, and
        // then nothing is left that could ever settle it.
        val timer = scope.launch(start = CoroutineStart.LAZY) {
            // Waits out the window, plus a 600 ms grace.
            val wait = (effectiveAtMs - System.currentTimeMillis()).coerceAtLeast(0L) + 600L
            delay(wait)
            // Removes only its own entry: a later hold under this key owns the slot. settled()
            // runs even when the entry is already gone.
            if (all[key]?.entry === entry) all.remove(key)
            settled()
        }
        all[key] = Held(entry, undo, undone, settled, timer)
        checkInvariant()
        all[key]?.timer?.start()
    }

    /** A second tap is a no-op: the first already took the hold away. */
    fun undo(key: String) {
        // Removing before anything else is what makes a second tap find nothing.
        val held = all.remove(key) ?: return
        held.timer.cancel()
        noteUndoing(key, held.entry.effectiveAtMs)
        sendUndo(held.entry.words, key, held.undo, held.undone)
    }

    /** Take words back that exist nowhere else and have no id to ask about. */
    fun send(words: String, undo: suspend () -> String?, undone: suspend (ChiefError?) -> Unit) {
        pre(words.isNotEmpty()) { "what the Undo takes back" }
        sendUndo(words = words, key = null, undo = undo, undone = undone)
    }

    private fun sendUndo(
        words: String,
        key: String?,
        undo: suspend () -> String?,
        undone: suspend (ChiefError?) -> Unit,
    ) {
        // Taken when the Undo is asked, so a clear() before it finishes keeps the notice from
        // reaching the new account.
        val asked = account
        scope.launch {
            var refusal: ChiefError? = null
            var confirmed = false
            try {
                // Any return counts as confirmed; the returned string is not looked at.
                undo()
                confirmed = true
            } catch (error: ChiefError) {
                refusal = error
            } finally {
                // Unless the Undo went through, the words come back as a notice —
                // but only to the account that asked.
                if (!confirmed && asked == account) {
                    key?.let { undoing.remove(it) }
                    say(HeldAllowWords.undoUnconfirmed(words))
                }
                // A coroutine of its own, so a failure in undone stays apart from this one under
                // the SupervisorJob.
                scope.launch { undone(refusal) }
            }
        }
    }

    /** Says the Undo of these words went unconfirmed, if the account is still the one that asked. */
    fun unconfirmed(words: String, asked: Int) {
        pre(words.isNotEmpty()) { "what the Undo took back" }
        if (asked == account) say(HeldAllowWords.undoUnconfirmed(words))
    }

    /** Marks a key as being undone until [untilMs], dropping marks that have run out. */
    private fun noteUndoing(key: String, untilMs: Long) {
        pre(key.isNotEmpty()) { "a held Allow's key" }
        val now = System.currentTimeMillis()
        // Marks that have run out are pruned here, so the map only grows by keys still in their
        // window.
        undoing.keys.filter { (undoing[it] ?: 0L) <= now }.forEach { undoing.remove(it) }
        undoing[key] = untilMs
    }

    /**
     * An unmarked key reads as 0, so it is never undoing; marks run out at the entry's
     * effectiveAtMs.
     */
    fun isUndoing(key: String): Boolean = (undoing[key] ?: 0L) > System.currentTimeMillis()

    /** Shows words as a notice once, keeping only the last five. */
    private fun say(words: String) {
        if (words in notices) return
        notices.add(words)
        // Drops the oldest first, from index 0.
        while (notices.size > 5) notices.removeAt(0)
        checkInvariant()
    }

    /** The user took the words away. */
    fun dismissNotice(words: String) {
        // A press on words that are no longer there came from a strip drawn before
        // these were — the word-for-word match is what makes that harmless.
        notices.remove(words)
        checkInvariant()
    }

    /** Runs in the shared scope, outside the caller. */
    fun ask(ask: suspend () -> Unit) {
        scope.launch { ask() }
    }

    /** Drops everything held, being undone or said, under a new account. */
    fun clear() {
        account++
        all.values.toList().forEach { it.timer.cancel() }
        all.clear()
        undoing.clear()
        notices.clear()
        post(all.isEmpty() && notices.isEmpty()) { "nothing held or said" }
        // A take-back still on the wire belongs to the account that asked it.
    }

    // Keys being undone, with the time until which they count as undoing.
    private val undoing = mutableStateMapOf<String, Long>()
}
