package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentsAttention
import ai.selrira.chief.places.waiting.managedReviewUrl
import androidx.compose.ui.platform.UriHandler

// Open the attention line: its managed review page in the browser when there is one,
// otherwise the line's path in the model.
internal suspend fun openAttentionLine(
    line: AgentsAttention,
    api: ChiefApi,
    uri: UriHandler,
    model: AgentsModel,
) {
    val managed = managedReviewUrl(line.path, api)
    // A null URL means no managed review page exists, so the path opens in the model instead.
    if (managed != null) {
        uri.openUri(managed)
    } else {
        model.openPath(line.path)
    }
}
