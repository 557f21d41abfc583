/*
 * Keeps at most one pending action for a fixed window so it can be undone before it runs. Hold
 * sends off any earlier held action, records the new one, hides its lowercased refs and starts a
 * timer. When the timer ends, or on flush, release moves those refs into sending under the
 * action's id and runs send. Undo and drop clear everything without sending.
 */
package ai.selrira.chief.theme

import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Undo, waiting with the time in view. Holding says what happened and waits the window out before it happens.
class UndoHolds(val scope: CoroutineScope, val window: Long = 8_000) {

    /**
     * Incremented before each use, so the first id is 1.
     */
    var next: Long = 0
    var held: HeldAction? by mutableStateOf(null)
    var timer: Job? = null
    var hiding by mutableStateOf(setOf<String>())
    var sending by mutableStateOf(mapOf<Long, Set<String>>())

    init {
        pre(window > 0) { "a window to undo in" }
    }

    fun hold(
        words: String,
        refs: Collection<String> = emptyList(),
        second: UndoSecond? = null,
        undone: (() -> Unit)? = null,
        send: suspend (Boolean) -> Unit,
    ) {
        pre(words.isNotEmpty()) { "the snackbar says what happened" }
        // Sends any earlier held action now, so replacing it never loses it.
        flush()
        next += 1
        val action = HeldAction(next, words, second, send, undone)
        held = action
        // Minus anything already on its way out, or the same message would be hidden twice over.
        val inFlight = sending.values.flatten().toSet()
        hiding = refs.map { it.lowercase() }.filterNot { it in inFlight }.toSet()
        timer = scope.launch {
            delay(window)
            // If undo or flush already cleared or replaced this action, the identity check stops a
            // second release.
            if (held === action) release(action)
        }
        checkInvariant()
    }

    fun undo() {
        val action = held
        timer?.cancel()
        clear()
        checkInvariant()
        // Runs after clearing, so the callback sees nothing held.
        action?.undone?.invoke()
    }

    fun drop() {
        val word = held?.let { NoticeWords.notDone(it.shown) } ?: return
        Notices.say(word)
        undo()
    }

    fun chooseSecond() {
        val action = held ?: return
        pre(action.second != null) { "a second action to choose" }
        action.secondChosen = true
        checkInvariant()
    }

    fun flush() {
        val action = held ?: return
        timer?.cancel()
        release(action)
    }

    fun hides(ref: String): Boolean {
        val lower = ref.lowercase()
        return (held != null && lower in hiding) || sending.values.any { lower in it }
    }

    fun release(action: HeldAction) {
        val covered = hiding
        clear()
        // An action with no hidden refs adds no sending entry.
        if (covered.isNotEmpty()) sending = sending + (action.id to covered)
        // Read before launching, so send gets the choice made while held.
        val chose = action.secondChosen
        scope.launch {
            try {
                checkInvariant()
                action.send(chose)
            } finally {
                // The finally removes the entry even if send throws or is cancelled, so its refs
                // stop being hidden.
                sending = sending - action.id
                checkInvariant()
            }
        }
    }

    fun clear() {
        held = null
        hiding = emptySet()
        timer = null
    }

    fun checkInvariant() {
        held.let { h -> invariant((h == null) == (timer == null)) { "a held action has its timer, and only it" } }
        invariant(held != null || hiding.isEmpty()) { "nothing hidden with nothing held" }
        invariant(held == null || held!!.id !in sending) { "the held action is not also sending" }
        // Hold filters in-flight refs out of hiding, which keeps this true.
        invariant(sending.values.none { it.any(hiding::contains) }) { "nothing sending is also held" }
    }
}
