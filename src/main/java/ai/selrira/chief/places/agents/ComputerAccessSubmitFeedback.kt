package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentAccessWrite
import androidx.compose.runtime.withFrameNanos

internal suspend fun computerAccessSubmitFeedback(
    page: AgentPageModel,
    timing: AgentAccessTiming,
    attempt: AgentAccessWrite,
    started: Long,
) {
    // Wait for the next frame so the timing reflects what is on screen.
    withFrameNanos {}
    // Noted only if the save is still in progress after that frame; otherwise nothing is recorded.
    if (page.savingComputerAccess) timing.note(attempt.journeyId, "save", "feedback", started)
}
