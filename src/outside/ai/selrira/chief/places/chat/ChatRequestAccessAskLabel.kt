/*
 * Labels the access request's ask button, switching its text on whether the request is sending.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ChatRequestAccessAskLabel(request: ChatRequestAccess) {
    ButtonText(if (request.sending) "Asking…" else "Ask")
}
