package ai.selrira.chief.diagnostics

import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre

internal sealed interface Folded {
    /** Written; [suppressed] earlier repeats precede it. */
    class Write(val suppressed: Long) : Folded
    /** Folded into the previous line. */
    data object Repeat : Folded
    /** Over budget; [lines] went unwritten. */
    class Dropped(val lines: Long) : Folded
}

/**
 * The budget that turns a failure loop into ONE line.
 *
 * A repeat within [window] folds into the line before it, so an endless loop
 * costs one line; once [atMost] distinct lines stand within the window,
 * everything else is dropped and counted. At most [remembered] keys are kept.
 */
internal class ReportFold(
    private val atMost: Int = 20,
    private val window: Long = 60 * 60_000L,
    private val remembered: Int = 200,
) {
    private class Entry(val at: Long, var repeats: Long)

    private val written = LinkedHashMap<String, Entry>()

    init {
        pre(atMost in 1..remembered && window > 0) { "a bounded fold" }
    }

    private fun checkInvariant() {
        invariant(
            written.size <= remembered && written.values.all { it.repeats >= 0 },
        ) { "a bounded number of failures remembered" }
    }

    @Synchronized
    fun take(key: String, now: Long): Folded {
        val known = written[key]
        // A negative difference, such as a clock going backwards, falls outside the window. With
        // the default window, a line at 1000 repeats until 3_600_999, not at 3_601_000.
        if (known != null && now - known.at in 0 until window) {
            known.repeats += 1
            return Folded.Repeat
        }

        // Prune what has aged out, keeping anything still waiting on a summary.
        written.values.removeAll { now - it.at !in 0 until window && it.repeats == 0L }

        // Only lines still inside their window count toward atMost; aged entries kept for their
        // repeats do not.
        val held = written.values.count { now - it.at in 0 until window }
        // The key's pending repeats stay stored and are reported on its next write.
        if (held >= atMost) return Folded.Dropped(lines = 1)

        // Removing and reinserting moves the key to the end of insertion order and restarts its
        // window.
        val pending = written.remove(key)?.repeats ?: 0L
        // The map is full of aged entries that still hold repeats. The removed key's repeats are
        // lost with it, so they are counted here: 3 pending gives 4 dropped lines.
        if (written.size >= remembered) return Folded.Dropped(lines = pending + 1)
        written[key] = Entry(now, 0)
        checkInvariant()
        return Folded.Write(suppressed = pending)
    }
}
