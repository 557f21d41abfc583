/*
 * Shows a single-line label in the secondary text color with the agent's level name in this space,
 * followed by a chevron, or shows nothing.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgent
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shows the agent's level name in this space, when it has one.
@Composable
internal inline fun RowScope.AgentLevelLabel(spaces: SpacesModel, space: String, agent: SpaceAgent, palette: Palette) {
  val level = spaces.levelHere(space = space, agent = agent)
  // A missing level, a null name or an empty name all become null, so no label is drawn.
  val name = level?.name?.takeIf { v -> v.isNotEmpty() }
  if (name != null) ChiefText(text = "$name ›", type = ChiefType.small, color = palette.textSecondary, maxLines = 1)
}
