/*
 * Holds shared composable content for the people screens, each created once: chevrons for trailing
 * slots, a row built from a triple, a button with a turned chevron, and a row per person space
 * showing its top-ranked level.
 */
package ai.selrira.chief.places.access

import ai.selrira.chief.client.places.AgentLevel
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageChevron
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate

object `ComposableSingletons$PeopleKt` {

    internal val lambda_1: @Composable () -> Unit = {
        ManageChevron()
    }

    internal val lambda_2: @Composable () -> Unit = {
        ManageChevron()
    }

    /**
     * The triple is read as label, subtitle and click handler; lambda_2 is reused as the trailing
     * chevron, and the label may take two lines.
     */
    internal val lambda_3: @Composable (Triple<String, String, () -> Unit>) -> Unit =
        { (first, second, onClick) ->
            ManageRow(
                name = first,
                subtitle = second,
                trailing = lambda_2,
                labelStyle = ChiefType.uiStrong,
                maxLines = 2,
                onClick = onClick)
        }

    /**
     * Rotating the chevron by 180 degrees points it the opposite way, in front of the People
     * label.
     */
    internal val lambda_4: @Composable RowScope.() -> Unit = {
        ChiefIconView(
            icon = ChiefIcon.CHEVRON,
            tint = LocalContentColor.current,
            size = Tokens.Size.iconSmall,
            modifier = Modifier.rotate(180f))
        ButtonText("People")
    }

    /**
     * A blank words string becomes a null subtitle rather than empty text.
     */
    internal val lambda_5: @Composable (PersonSpace) -> Unit = { space ->
        // The line whose level comes latest in AgentLevel.IDS; the first one wins on ties
        val line = space.theirs.maxByOrNull {
            // indexOf gives -1 for a level missing from IDS, so such lines rank below every known
            // level; the !! throws if theirs is empty.
            AgentLevel.IDS.indexOf(it.level.level) }!!
        val name = PeopleWords.inSpace(space.name)
        val note = line.level.words.ifBlank { null }
        val uiStrong = ChiefType.uiStrong
        ManageRow(
            name = name,
            subtitle = note,
            trailing = {
                LevelChip(line.level, null)
            },
            labelStyle = uiStrong)
    }
}
