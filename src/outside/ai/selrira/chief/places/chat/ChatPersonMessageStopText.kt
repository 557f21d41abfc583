/*
 * Builds RowScope content that shows the caller's stopWords through ButtonText.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal fun ChatPersonMessageStopText(stopWords: String): @Composable RowScope.() -> Unit = {
    ButtonText(stopWords)
}
