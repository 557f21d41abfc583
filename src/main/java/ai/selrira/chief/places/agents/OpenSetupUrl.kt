package ai.selrira.chief.places.agents

/** Opens a setup destination. */
private suspend fun openSetupUrl(
    browser: SetupBrowser,
    url: String,
    exact: Boolean,
) {
    // exact is passed through unchanged to SetupBrowser.open.
    browser.open(url, exact)
}
