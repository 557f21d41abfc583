package ai.selrira.chief.places.keys

/** Runs [KeysModel.reconnect]; when it returns a non-null address, opens it in [browser] under the row's title. */
internal suspend fun reconnectAndOpen(
    model: KeysModel,
    row: KeyRow,
    browser: KeysBrowser,
) {
    // When reconnect returns null, nothing is opened and no error is raised here.
    model.reconnect(row)?.let { browser.open(it, row.title) }
}
