package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.AgentSetupOutcome
import ai.selrira.chief.places.waiting.approvalPageUrl

import androidx.compose.ui.platform.UriHandler

/** Opens the approval page for an agent setup in the browser. */
internal suspend fun openApprovalPage(
    chat: ChatModel,
    setup: AgentSetupOutcome,
    uri: UriHandler,
) {
    // Without an API client the approval URL cannot be resolved, so nothing is opened.
    val api = chat.api ?: return
    // When no URL resolves for the setup's path, nothing opens and no error is shown.
    approvalPageUrl(setup.path, api)?.let { uri.openUri(it) }
}
