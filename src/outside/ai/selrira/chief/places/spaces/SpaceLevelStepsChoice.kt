/*
 * Emits its children straight into the caller's FlowRow, so the row decides any wrapping; the name
 * uses the strong UI style at 14.5 and the palette's text colour.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgentChoice
import ai.selrira.chief.places.access.LevelChip
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

// The agent's name, followed by its level chip when it has one.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.SpaceLevelStepsChoice(choice: SpaceAgentChoice, colors: Palette) {
    ChiefText(choice.name, ChiefType.uiStrong.at(14.5f), colors.text, maxLines = 2)
    // Copying the property into a local lets the null check smart-cast it to non-null, which a
    // direct property read is not always allowed.
    val level = choice.level
    // When level is null only the name is emitted, so the row holds a single child.
    if (level != null) {
        LevelChip(level, null)
    }
}
