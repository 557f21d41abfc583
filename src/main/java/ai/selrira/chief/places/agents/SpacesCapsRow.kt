/*
 * Builds the page rows for an agent's spaces and caps. The lowercase row sums up the page's spaces
 * and the caps shown from the detail, and a tap opens the SpacesCaps pane. The capitalised row
 * shows one space with its askers and level. Its menu offers to take the agent out only when no
 * SpacesModel is passed, and a tap opens the InSpace pane only when one is.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentDetail
import ai.selrira.chief.client.places.capCards
import ai.selrira.chief.theme.PageRow
import androidx.compose.runtime.Composable
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.places.spaces.SpacesModel
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.MenuAction
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable internal fun spacesCapsRow(page: AgentPageModel, detail: AgentDetail?, open: (AgentPane) -> Unit) {
        // A null detail or null spaces list falls back to empty, so the row can draw before the
        // page has loaded.
        PageRow("Spaces & caps",
            AgentCardWords.spacesCaps(page.spaces.orEmpty(), shownCaps(detail?.capCards.orEmpty())), value = "\u203a", onClick = { open(AgentPane.SpacesCaps) })
    }

@Composable
internal fun SpacesCapsRow(
    space: AgentSpace,
    spaces: SpacesModel?,
    free: Boolean,
    scope: CoroutineScope,
    page: AgentPageModel,
    api: ChiefApi,
    agent: AgentSummary,
    open: (AgentPane) -> Unit,
) {
    // The take-out action launches changeSpace with false in the caller's scope. Both lambdas are
    // remembered by their inputs, so they are rebuilt only when one of those inputs changes.
    PageRow(
        title = space.name,
        subtitle = AgentPageWords.askers(space),
        value = AgentPageWords.level(space),
        leading = { Glyph(ChiefIcon.SPACE, size = 32.dp) },
        menu = if (spaces == null) listOf(
            MenuAction(
                "Take it out of ${space.name}",
                true,
                free,
                remember(scope, page, space, api, agent) {
                    { scope.launch { page.changeSpace(space.spaceId, false, api, agent) } }
                },
            ),
        ) else emptyList(),
        hint = "${space.name}: change ${agent.name} there",
        onClick = remember(spaces, open, space) {
            { spaces?.let { open(AgentPane.InSpace(space.spaceId, space.name)) } }
        },
    )
}
