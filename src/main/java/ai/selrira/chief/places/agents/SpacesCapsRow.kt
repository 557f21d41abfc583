package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentDetail
import ai.selrira.chief.client.places.capCards
import ai.selrira.chief.theme.PageRow

import androidx.compose.runtime.Composable

/**
 * A null detail or null spaces reach the summary as empty lists, so the row renders either way and
 * always opens the SpacesCaps pane.
 */
@Composable internal fun spacesCapsRow(page: AgentPageModel, detail: AgentDetail?, open: (AgentPane) -> Unit) {
        PageRow("Spaces & caps",
            AgentCardWords.spacesCaps(page.spaces.orEmpty(), shownCaps(detail?.capCards.orEmpty())), value = "\u203a", onClick = { open(AgentPane.SpacesCaps) })
    }
