/*
 * Builds RowScope content whose ButtonText reads "Cancel queued" while pending, otherwise the
 * caller's discardWords.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal fun ChatPersonMessagePendingText(pending: Boolean, discardWords: String): @Composable RowScope.() -> Unit = {
    ButtonText(if (pending) "Cancel queued" else discardWords)
}
