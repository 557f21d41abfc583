/*
 * Shows a CardEmptyLine saying memory can't be read yet nothing is lost.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.CardEmptyLine
import androidx.compose.runtime.Composable

/**
 * Takes a Unit argument it never reads, so callers must invoke it with Unit.
 */
val AgentLearnedEmptyMemoryCard: @Composable (Unit) -> Unit = {
    CardEmptyLine(
        words = "Its memory can't be read right now. Nothing is lost; try again in a moment.",
    )
}
