package ai.selrira.chief.places.keys

import ai.selrira.chief.theme.Chief
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * The connect sheet's body: a short note on what a connection is,
 * then the catalogue of ways to add one.
 */
private class KeyConnectSheetContent(val model: KeysModel, val browser: KeysBrowser, val scope: kotlinx.coroutines.CoroutineScope, val done: () -> Unit) {

    @Composable
    fun ColumnScope.Content() {
        ai.selrira.chief.theme.ChiefText(
            "A connection is one of your accounts, like Gmail or GitHub. Chief keeps the sign-in sealed and uses it only for what you allow.",
            ai.selrira.chief.theme.ChiefType.small,
            Chief.colors.textSecondary,
        )
        // Passing this receiver lays the catalogue out in the same column, under the note.
        KeyCatalogue(this, model, browser, scope, done)
    }
}
