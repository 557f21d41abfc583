package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import java.util.UUID

/**
 * Fire the read-all call. When it lands and the connection is unchanged,
 * confirm the cleared list and report changed counts. A [ChiefError] shows
 * a notice; if the call itself failed, the optimistically cleared id is
 * put back.
 */
suspend fun ChatModel.markAllReadCall(
    api: ChiefApi,
    generation: Int,
    justCleared: UUID,
) {
    var success = false
    try {
        api.directory.markAllRead()
        // Set before the generation check, so a landed call is never put back.
        success = true
        if (this.generation != generation) return
        layoutQueue.marked(justCleared)
        onCountsChanged?.invoke()
        conversationChanged()
    } catch (err: ChiefError) {
        if (this.generation == generation) setNotice(err.message)
    } finally {
        // Also runs for exceptions other than ChiefError, restoring the id unless the generation
        // moved.
        if (!success && this.generation == generation) putBack(justCleared)
    }
}
