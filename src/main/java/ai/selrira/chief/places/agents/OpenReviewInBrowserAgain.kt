package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview

// Re-open the same web review page in the system browser.
internal suspend fun openReviewInBrowserAgain(browser: SetupBrowser, api: ChiefApi, shown: AgentSetupReview) =
    browser.open(api.server.origin.trimEnd('/') + "/agents/add/review/" + shown.id)
