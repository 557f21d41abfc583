package ai.selrira.chief.places.world

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.world
import ai.selrira.chief.contract.Boundary

import androidx.compose.runtime.State

internal suspend fun worldMapBridgeFocus(
    message: WorldPageMessage.FocusRequest,
    host: WorldMapHost,
    focusing: MutableSet<String>,
    model: WorldModel,
    latestApi: State<ChiefApi>,
) {
    // Fallback text, used when the error message is longer than 300 characters.
    val detailGone = "This detail couldn't be read."
    try {
        val focus = try {
            latestApi.value.world.focus(message.subject, message.cursor, model.zone)
        } catch (t: Throwable) {
            // a failure the boundary reports is answered as unavailable before it travels on
            if (Boundary.fails(t)) {
                try {
                    host.focusError(message.requestId, "unavailable", "This detail couldn't be read.", true)
                } catch (inner: Throwable) {
                    // A boundary error raised while reporting is swallowed so the original failure
                    // is the one rethrown.
                    if (!Boundary.contains(inner)) throw inner
                }
            }
            // Rethrown so a ChiefError still reaches the outer handler and anything else
            // propagates after the finally block.
            throw t
        }
        // only a first-level request, without a cursor, is kept by the host
        if (message.cursor == null) host.keep(focus)
        host.focusAnswer(message.requestId, focus.focus, focus.about)
    } catch (e: ChiefError) {
        val code = focusCode(e)
        // retryable when the error is transient or the detail is no longer in memory
        host.focusError(
            message.requestId,
            code,
            e.message.takeIf { it.length <= 300 } ?: detailGone,
            e.isTransient || code == "memory_unavailable",
        )
    } finally {
        // Runs on success and on every failure, so the same request id can be focused again.
        focusing.remove(message.requestId)
    }
}
