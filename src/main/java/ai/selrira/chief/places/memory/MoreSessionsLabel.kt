/*
 * Shows the label for the older-sessions button, which changes its text while model.busy contains
 * the "more-sessions" entry.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
fun RowScope.MoreSessionsLabel(model: ProjectsModel) {
    ButtonText(
        if (model.busy.contains("more-sessions")) "Reading older sessions…" else "Older",
    )
}
