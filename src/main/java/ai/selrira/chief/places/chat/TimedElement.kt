package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Boundary

import androidx.compose.ui.node.ModifierNodeElement

internal data class TimedElement(
    private val thread: ChatThread,
    private val composer: Boolean,
) : ModifierNodeElement<TimedNode>() {
    override fun create() = TimedNode(thread, composer)
    /**
     * The old thread is read before it is overwritten so the left and appeared calls get the right
     * threads. Composer nodes never take thread timings.
     */
    override fun update(node: TimedNode) {
        val previous = node.thread
        node.thread = thread
        node.composer = composer
        // The node can outlive a change of thread, so only the stored thread
        // changes here. Close the measurement for the old thread and open it
        // for the new one.
        if (!composer && node.isAttached && previous !== thread) {
            // Errors Boundary.contains accepts are dropped; all others propagate.
            try {
                ChatTimings.shared.threadLeft(previous)
                ChatTimings.shared.threadAppeared(thread)
            } catch (e: Throwable) {
                if (!Boundary.contains(e)) throw e
            }
        }
    }
}
