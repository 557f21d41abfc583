/*
 * A composable row label for the button that clears the waiting requests.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadWorking
import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

 private class ChatRequestSheetClearAllLabel(
    private val working: ThreadWorking,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        // The count is alsoWaiting plus one, so with alsoWaiting at 2 the label reads "Clear all
        // waiting (3)".
        ButtonText("Clear all waiting (${working.alsoWaiting + 1})")
    }
}
