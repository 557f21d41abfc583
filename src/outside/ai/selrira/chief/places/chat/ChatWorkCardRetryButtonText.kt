/*
 * Labels the retry button "Retrying…" when retrying is true and "Ask again" otherwise, inside the
 * caller's row.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.ChatWorkCardRetryButtonText(retrying: Boolean) {
  ButtonText(if (retrying) "Retrying…" else "Ask again")
}
