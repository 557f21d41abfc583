package ai.selrira.chief.theme

import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * What has just gone wrong, handed to the person in a few quiet words where they are looking.
 *
 * [say] may be called from any thread; the words are added on the main one.
 * postconditions: there are never more than five of them showing, and never the same one twice,
 *   and the failure notice, once dismissed, is not put back for the next minute.
 * invariant: the list the bar is composed from is bounded and free of repeats.
 */
object Notices {

    /** At most this many notices are kept at once. */
    const val MAX_SHOWN = 5
    /**
     * dismissedAt starts a full cooldown back, so the first failure notice is never held back.
     */
    private const val DISMISS_COOLDOWN_MS = 60_000L

    /** The words shown whenever a piece of work fails. */
    const val BROKEN = "Something went wrong. Check before you try again."

    /** Application context the toasts are shown from; set by [install]. */
    var context: Context? = null

    /** The notices currently shown, observed by the bar. */
    var shown by mutableStateOf(emptyList<String>())

    /** When the failure notice was last dismissed, in elapsed realtime. */
    private var dismissedAt: Long = -DISMISS_COOLDOWN_MS

    /** Run by the bar's Reload button. */
    var reload: () -> Unit = {}

    /** What is shown is bounded by the ceiling and holds each notice once. */
    fun checkInvariant() {
        invariant(shown.size <= MAX_SHOWN && shown.toSet().size == shown.size) {
            "a bounded list, each thing once"
        }
    }

    /**
     * Keeps the context for toasts and says the failure notice whenever a piece of work fails.
     */
    fun install(application: Context) {
        context = application
        Boundary.onWorkEnded {
            // The same words for every failure.
            say(BROKEN)
        }
        checkInvariant()
    }

    /**
     * Hand a few words to the person.
     *
     * From another thread these fall on the main one first, for a toast belongs there.
     */
    fun say(words: String) {
        pre(words.isNotBlank()) { "something to say" }
        // Even on the main thread, the words are added on a later turn of the loop, not inside the
        // caller.
        Handler(Looper.getMainLooper()).post { add(words) }
    }

    fun add(s: String) {
        // Words already showing are not added again, and the failure notice stays away for a
        // minute after it was dismissed.
        if (s in shown) return
        // If the notice was dismissed at 10_000 ms, a failure said at 50_000 is dropped and one
        // said at 70_000 shows.
        if (s == BROKEN &&
            SystemClock.elapsedRealtime() - dismissedAt < DISMISS_COOLDOWN_MS
        ) return
        // The words are not yet listed, so no repeat is made; a sixth notice pushes out the
        // oldest.
        shown = (shown + s).takeLast(MAX_SHOWN)
        // Before install, the words only join the list.
        context?.let { Toast.makeText(it, s, Toast.LENGTH_LONG).show() }
        checkInvariant()
    }

    /** Removes the words; dismissing the failure notice starts its cooldown. */
    fun dismiss(words: String) {
        // The cooldown restarts even if the failure notice was not showing.
        if (words == BROKEN) dismissedAt = SystemClock.elapsedRealtime()
        shown = shown - words
        checkInvariant()
    }
}
