package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.post
import ai.selrira.chief.places.chat.ChatThread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Stop availability per [TreeRow], read against the thread view that holds the
 * controls. Owners stop their own stoppable work; a non-owner stops work they
 * asked for and can move. Absent inputs hide the stop.
 */
internal class TreeStops(
    private val thread: ChatThread?,
    private val me: String?,
    private val scope: CoroutineScope,
) {
    fun of(row: TreeRow): (() -> Unit)? {
        val run = row.run ?: return null
        val thread = thread ?: return null
        // A run already listed in stoppingWork gets no stop, so a stop cannot be sent twice while
        // one is pending.
        if (me == null || run.id in thread.stoppingWork) return null
        val stop: (() -> Unit)? = when {
            run.ownerId == me && run.canStop -> ({ scope.launch { thread.stopWork(run) } })
            // A non-owner's stop also needs the run's source message, so a run without one shows
            // no stop.
            run.ownerId != me && run.askedByViewer && run.canMove && run.sourceMessageId != null ->
                ({ scope.launch { thread.stopAsked(run) } })
            else -> null
        }
        post(stop == null || run.live) { "Stop only on a live run" }
        return stop
    }

    fun note(row: TreeRow): String? = row.run?.let { thread?.workNotes?.get(it.id) }
}
