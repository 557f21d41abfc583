/*
 * Renders a button label inside a row: "Open conversation" when there is no archive request,
 * otherwise "View request".
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private class GuestRowButtonText(
    private val ask: ChatModel.GuestArchiveRequest?,
) {
    @Composable
    operator fun RowScope.invoke() = ButtonText(if (ask == null) "Open conversation" else "View request")

}
