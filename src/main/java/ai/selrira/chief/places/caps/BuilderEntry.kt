package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.RunLine
import ai.selrira.chief.client.places.RunStatus
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * One entry in the thread: either something the person said, or a run card giving a plain
 * account of work under way.
 */
sealed class BuilderEntry {
    /** A line the person typed, with optional meta. */
    data class Said(val words: String, val meta: String?) : BuilderEntry() {
        init {
            // Only empty words are rejected, so whitespace-only words still pass.
            pre(words.isNotEmpty()) { "the person said something" }
        }
    }

    /** A run card — an account of work under way. */
    data class Worked(
        val runId: String?,
        val status: RunStatus,
        val startedAt: Instant,
        val lines: List<RunLine>,
        /** The run's own recap, if it has one. */
        val answer: JsonElement?,
    ) : BuilderEntry() {
        /**
         * A null run id with a status that has not ended fails here; with a run id, any status is
         * allowed.
         */
        init {
            // Without a run id, the card must describe a run that has already ended.
            pre(runId != null || status.ended) { "only a run edge holds is under way" }
        }
    }
}
