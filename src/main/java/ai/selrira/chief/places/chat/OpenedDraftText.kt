/*
 * Shows a recovered draft's text in the 17-point body style, using a fixed label when the text is
 * empty.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

private class OpenedDraftText(
    private val draft: ChatThread.RecoveredDraft,
    private val colors: Palette,
) {
    /**
     * An incomplete draft gets an ellipsis, so empty text with complete false shows the fallback
     * label followed by "…".
     */
    val content: @Composable () -> Unit = {
        val source = draft.text
        val base = source.ifEmpty { "Draft with attachments or context" }
        val text = if (draft.complete) base else "$base…"
        ChiefText(text, ChiefType.body.at(17f), colors.text)
    }
}
