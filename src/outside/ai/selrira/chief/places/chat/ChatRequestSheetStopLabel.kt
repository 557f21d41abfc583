/*
 * A composable row label for the button that ends the current request.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadWorking
import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

 private class ChatRequestSheetStopLabel(
    private val working: ThreadWorking,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        // The wording follows working.waiting: a waiting request shows "Clear this request", and
        // any other request shows "Stop this request".
        ButtonText(if (working.waiting) "Clear this request" else "Stop this request")
    }
}
