package ai.selrira.chief.places.keys

/** Runs [KeysModel.test]; when it returns a non-null address, opens it in [browser] under the row's title. */
internal suspend fun testAndOpenKey(
    model: KeysModel,
    row: KeyRow,
    browser: KeysBrowser,
) {
    // Opening waits until test finishes; a null result opens nothing.
    model.test(row)?.let { browser.open(it, row.title) }
}
