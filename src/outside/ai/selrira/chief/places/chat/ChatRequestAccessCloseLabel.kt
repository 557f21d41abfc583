/*
 * Labels the access request's close button: Done once a request id exists, Cancel while it is
 * null.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ChatRequestAccessCloseLabel(request: ChatRequestAccess) {
    ButtonText(if (request.requestId != null) "Done" else "Cancel")
}
