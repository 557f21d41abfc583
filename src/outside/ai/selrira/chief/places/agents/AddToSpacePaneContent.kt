/*
 * Renders the pane for adding an agent to one of the user's spaces, as an object usable wherever a
 * composable taking Unit is expected. The two lists passed at construction choose what is drawn:
 * an empty line when there are no spaces at all or none left, otherwise one clickable row per
 * remaining space. Each row's click goes to the companion helper, which either asks the caller to
 * open the add pane through the callback or, for a free agent, launches the add on the given
 * scope.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.places.spaces.SpacesModel
import ai.selrira.chief.theme.CardEmptyLine
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The add-to-a-space pane content: an empty line when the user is in no space or the agent is
 *  already in all of them, otherwise one row per other space, separated by hairlines. */
class AddToSpacePaneContent(
    private val all: List<AgentSpace>,
    private val others: List<AgentSpace>,
    private val spaces: SpacesModel?,
    private val openPane: (AgentPane.AddTo) -> Unit,
    private val free: Boolean,
    private val scope: CoroutineScope,
    private val page: AgentPageModel,
    private val api: ChiefApi,
    private val agent: AgentSummary
) : @Composable (Unit) -> Unit {

    @Composable
    override fun invoke(p1: Unit) {
        // The no-space check comes first, so with both lists empty the user sees that they are in
        // no space rather than the every-space line.
        when {
            all.isEmpty() -> {
                CardEmptyLine("You are in no space yet")
            }
            others.isEmpty() -> {
                CardEmptyLine("It is in every space of yours")
            }
            else -> {
                Column {
                    others.forEachIndexed { index, space ->
                        if (index > 0) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(Tokens.Border.hairline)
                                    .background(Chief.colors.line)
                            )
                        }
                        PageRow(
                            title = space.name,
                            subtitle = AgentPageWords.people(space),
                            value = "Add ›",
                            leading = { Text("+", color = Chief.colors.acc) },
                            onClick = { addToSpaceRowClick(spaces, openPane, space, free, scope, page, api, agent) }
                        )
                    }
                }
            }
        }
    }

    companion object {
        /** The space row's click: with the spaces model at hand the add pane opens; without it,
         *  a free agent is added to the space directly. */
        private fun addToSpaceRowClick(
            model: SpacesModel?,
            openPane: (AgentPane.AddTo) -> Unit,
            space: AgentSpace,
            free: Boolean,
            scope: CoroutineScope,
            page: AgentPageModel,
            api: ChiefApi,
            summary: AgentSummary
        ) {
            // Having the spaces model takes precedence over free; with no model and an agent that
            // is not free, the click does nothing.
            if (model != null) openPane(AgentPane.AddTo(space.spaceId, space.name))
            else if (free) scope.launch {
                // addToSpace suspends, so it runs in a coroutine on the passed scope rather than
                // in the click handler itself.
                page.addToSpace(api, summary, space.spaceId)
            }
        }
    }
}
