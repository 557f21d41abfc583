package ai.selrira.chief.places.memory

import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

/**
 * The column content of the About you page: back button, heading, and the
 * card in whatever state it was last read.
 */
@Composable
internal fun ColumnScope.AboutYouPageColumnContent(
    model: ProjectsModel,
    colors: Palette,
) {
    /*
     * Builds the page: the back button to Projects, the heading, then a
     * loading row, a failure note with a retry, or the loaded card (with a
     * notice when a later read failed), and a bottom spacer.
     */
    run {
        MemoryBackButton("Projects") { model.back() }
        ChiefText(
            "About you",
            ChiefType.title,
            colors.text,
            Modifier.semantics { heading() },
        )
        when (val card = model.aboutYou) {
            // Idle shows the same loading row as Loading, so the page never shows an empty body
            // before the first read.
            MemoryLoad.Idle, MemoryLoad.Loading -> MemoryLoadingRow("Reading your card…")
            is MemoryLoad.Failed -> MemoryNote(
                AboutYouWords.unread(card.error),
                MemoryNoteTone.WARN,
                ChiefIcon.ALERT,
                "Try again",
                { model.refresh() },
            )
            is MemoryLoad.Loaded -> {
                // A later read that fails leaves the last loaded card on screen, and this notice
                // above it offers a retry.
                ReadAgainFailed(model.aboutYouFailure, "your card as shown before") { model.refresh() }
                val body = card.loaded.card
                // A loaded read can still hold no card; then only the waiting caption shows, never
                // the card parts.
                if (body == null) {
                    ProjectsCaption(AboutYouWords.waiting(card.loaded.waiting))
                } else {
                    CardParts(model, card.loaded, body)
                }
            }
        }
        // The fixed 88dp spacer ends the column in every state, including loading and failure.
        Box(Modifier.height(88.dp))
    }
}
