package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.shell.PlaceLink
import androidx.compose.ui.platform.UriHandler

/** Open a queued thing's page: the server's approval or review page when it
 *  names one, else the app's own place for a path, else the browser. */
internal suspend fun openWaitingWhere(
    where: String,
    api: ChiefApi,
    openLink: (String) -> Unit,
    browser: UriHandler,
    model: WaitingModel,
) {
    // The approval page takes precedence over the review page. Either may be null.
    val target = approvalPageUrl(where, api)
        ?: managedReviewUrl(where, api)
    // Only a path starting with "/" can map to a place inside the app.
    val link = if (where.startsWith("/")) PlaceLink.forPath(where) else null
    // No server named a page to open: the phone opens its own.
    if (target == null && link != null) {
        openLink(link)
    } else {
        try {
            // Without a server page, "/x" becomes origin + "/x", and anything else opens as given.
            browser.openUri(target ?: if (where.startsWith("/")) api.server.origin + where else where)
        } catch (error: IllegalArgumentException) {
            model.notice = "This phone has no browser to open that page."
        }
    }
}
