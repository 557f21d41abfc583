package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Label of the setup button; it switches to a retry label once something was applied. */
@Composable
private fun RowScope.AgentSetupReviewButtonLabel(
    shown: AgentSetupReview,
    applied: MutableState<List<String>>,
) {
    // updatesAgent chooses the wording pair used by both the first and the retry label.
    val apply = if (shown.updatesAgent) "Apply changes" else "Turn on agent"
    val retry = if (shown.updatesAgent) "Retry changes" else "Retry setup"
    // An empty applied list keeps the first label. Any entry switches to the retry label.
    ButtonText(if (applied.value.isEmpty()) apply else retry)
}
