package ai.selrira.chief.places.keys

import androidx.compose.runtime.MutableState

/**
 * Adds the server from the form. A returned value is handed on to
 * [keyCatalogueFinish]; otherwise the screen closes only on an OK notice.
 */
internal suspend fun keyCatalogueAddServer(
    model: KeysModel,
    server: ServerForm,
    done: () -> Unit,
    address: MutableState<String>,
    browser: KeysBrowser,
) {
    val open = model.addServer(server.toAdd(address.value))
    if (open != null) {
        // A blank or whitespace-only name becomes "the server".
        keyCatalogueFinish(browser, done, open, server.name.ifBlank { "the server" })
    } else if (model.notice?.tone == KeyNotice.Tone.OK) {
        done()
    }
}
