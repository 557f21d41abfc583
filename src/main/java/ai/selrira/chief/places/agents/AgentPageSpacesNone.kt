/*
 * Shows that the agent is in no space, with a link that sets adding to true.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.CardEmptyLine

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun AgentPageSpacesNone(adding: MutableState<Boolean>) {
    CardEmptyLine(words = "In no space yet", linkWords = "Add to a space") { adding.value = true }
}
