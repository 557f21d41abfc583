package ai.selrira.chief.places.agents

/** Hands a URL to the setup browser. */
internal suspend fun openInBrowser(browser: SetupBrowser, url: String) {
    // The URL passes through unchanged. No check or encoding happens here.
    browser.open(url)
}
