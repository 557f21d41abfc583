/*
 * Draws "Reply with quote" as a button label inside a row, through the shared ButtonText.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable private fun RowScope.ReplyWithQuoteButtonLabel() = ButtonText("Reply with quote")
