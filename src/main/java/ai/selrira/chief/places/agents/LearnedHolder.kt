package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentLearned
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.learned
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.isActive

/**
 * What an agent has learned, kept apart from whether reading it failed, so the page shows either the
 * facts or that it could not read them.
 */
class LearnedHolder(val agentId: String) {

    /** The facts last read, or null while none has been. */
    var learned by mutableStateOf<AgentLearned?>(null)

    /** Whether reading what the agent has learned failed, with nothing to show instead. */
    var failed by mutableStateOf(false)

    private var asked = false

    init {
        pre(agentId.isNotEmpty()) { "an agent's id" }
    }

    /**
     * Reads what the agent has learned.
     *
     * A failure only marks the page as unreadable while the calling job is still active, and the error is
     * rethrown.
     */
    suspend fun load(api: ChiefApi, summary: AgentSummary) {
        pre(summary.id == agentId) { "the page's own agent" }
        // Captured before the read so the catch blocks can ask whether the calling job itself is
        // still active.
        val context = coroutineContext
        val read = try {
            placeAttempt { api.agentsPlace.learned(summary.reference) }
        } catch (e: CancellationException) {
            // A cancellation while the calling job is still active marks the page; once the job
            // itself is cancelled, the state is left alone.
            if (context.isActive) {
                try {
                    // Facts already shown stay; the page is unreadable only when none were read.
                    failed = learned == null
                } catch (inner: Throwable) {
                    // Errors that Boundary contains are dropped, so the original exception is the
                    // one rethrown.
                    if (!Boundary.contains(inner)) throw inner
                }
            }
            throw e
        } catch (e: Throwable) {
            // Only errors that Boundary.fails accepts mark the page; any other passes through
            // untouched.
            if (Boundary.fails(e)) {
                try {
                    if (context.isActive) {
                        failed = learned == null
                    }
                } catch (inner: Throwable) {
                    if (!Boundary.contains(inner)) throw inner
                }
            }
            throw e
        }
        when (read) {
            is PlaceRead.Got -> {
                learned = read.got
                failed = false
            }
            // What an agent has learned stays when a read fails once.
            is PlaceRead.Failed -> failed = learned == null
        }
        checkInvariant()
    }

    /** Reads what the agent has learned, never more than once. */
    suspend fun loadOnce(api: ChiefApi, summary: AgentSummary) {
        // Set before loading, so a failed, cancelled or still-running first load is never
        // repeated.
        if (asked) return
        asked = true
        load(api, summary)
    }

    /** The page shows either what the agent learned, or that it could not ask. */
    fun checkInvariant() {
        invariant(!failed || learned == null) { "unreadable only while nothing was read" }
    }
}
