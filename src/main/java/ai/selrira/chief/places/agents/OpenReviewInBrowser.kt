package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview

/** Open the shown review in the Chief web app. The URL carries only the review id. */
internal class OpenReviewInBrowser(
    private val browser: SetupBrowser,
    private val api: ChiefApi,
    private val shown: AgentSetupReview,
) {
    suspend operator fun invoke() {
        // Trimming a trailing slash from the origin keeps the path from starting with a double
        // slash.
        browser.open("${api.server.origin.trimEnd('/')}/agents/add/review/${shown.id}")
    }
}

/**
 * Opens the server's web page for this review (`/agents/add/review/<id>`) in the
 * system browser.
 */
internal suspend fun openReviewInBrowser(browser: SetupBrowser, api: ChiefApi, shown: AgentSetupReview) =
    browser.open(api.server.origin.trimEnd('/') + "/agents/add/review/" + shown.id)
