package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentAccessWrite
import androidx.compose.runtime.withFrameNanos

internal suspend fun computerAccessSubmitDone(
    retry: Boolean,
    timing: AgentAccessTiming,
    attempt: AgentAccessWrite,
    started: Long,
) {
    // Wait for the next frame so the timing reflects what is on screen.
    withFrameNanos {}
    // A retry skips the ready mark, but every call records terminal success.
    if (!retry) timing.note(attempt.journeyId, "save", "ready", started)
    timing.note(attempt.journeyId, "save", "terminal", started, "success")
}
