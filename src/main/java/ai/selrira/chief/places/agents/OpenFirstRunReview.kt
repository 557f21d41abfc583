package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview

/** Opens the first-run section of the review page for the given change. */
private suspend fun openFirstRunReview(
    browser: SetupBrowser,
    api: ChiefApi,
    shown: AgentSetupReview,
    change: String,
) {
    // Example: id 7 and change c1 give /agents/add/review/7?change=c1#first-run. change is
    // inserted without URL encoding.
    val path = "/agents/add/review/${shown.id}?change=$change#first-run"
    // trimEnd drops trailing slashes so the joined URL has no double slash before /agents.
    browser.open(api.server.origin.trimEnd('/') + path, true)
}
