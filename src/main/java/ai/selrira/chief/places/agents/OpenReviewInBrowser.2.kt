package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview

/**
 * Opens the server's web page for this review (`/agents/add/review/<id>`) in the
 * system browser.
 */
internal suspend fun openReviewInBrowser(browser: SetupBrowser, api: ChiefApi, shown: AgentSetupReview) =
    browser.open(api.server.origin.trimEnd('/') + "/agents/add/review/" + shown.id)
