/*
 * Shows an agents notice's words as small text in the palette's danger colour.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

/** The notice words, in danger colour. */
@Composable
private fun NoticeWords(notice: AgentsNotice, colors: Palette) {
    // The words are passed through unchanged.
    ChiefText(notice.words, ChiefType.small, colors.danger)
}
