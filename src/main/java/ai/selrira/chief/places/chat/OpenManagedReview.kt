package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.CardLink
import ai.selrira.chief.places.waiting.managedReviewUrl

import androidx.compose.ui.platform.UriHandler

/**
 * Opens a managed review page. Prefers the review URL resolved through the API and falls back to
 * the link's own address on the server's origin.
 */
internal suspend fun openManagedReview(
    chat: ChatModel,
    uri: UriHandler,
    link: CardLink,
) {
    // Without an API client there is no address to resolve, so nothing is opened.
    val api = chat.api ?: return
    // The link's own address on the server origin is used only when the resolved review URL is
    // null.
    val url = managedReviewUrl(link.url, api) ?: link.address(api.server.origin)
    uri.openUri(url)
}
