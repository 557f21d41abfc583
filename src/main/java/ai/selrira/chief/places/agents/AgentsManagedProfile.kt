package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.spaces.AddToSpaceSheet
import ai.selrira.chief.places.spaces.LocalSpacesModel
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.Tokens.Size
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** A one-line quiet text row; [words] must not be empty. */
@Composable internal fun QuietRow(words: String, open: () -> Unit) {
    // Fails on an empty string, before anything is laid out.
    pre(words.isNotEmpty()) { "QuietRow needs words" }
    Box(Modifier.fillMaxWidth().heightIn(min = Size.target)
        .clickable(role = Role.Button, onClick = open)
        .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart) {
        ChiefText(words, ChiefType.small, Chief.colors.textSecondary, maxLines = 1)
    }
}
/** The agent sheet's Add to a space slot body — the shared add-to-space
 *  sheet scoped to this space. */
@Composable
internal fun AddToPane(row: AgentRow, spaceId: String, done: () -> Unit) {
    // Without a spaces model in the composition this pane renders nothing.
    val model = LocalSpacesModel.current ?: return
    AddToSpaceSheet(model, spaceId, row.agent.id.lowercase(), row.agent.name,
        inPlace = true, close = done)
}
/** The agent page's Add-to-a-space surface: a pane of this person's spaces
 *  the agent isn't in yet; picking one adds the agent there and opens it. */
@Composable
internal fun AddToSpacePane(
    row: AgentRow,
    page: AgentPageModel,
    api: ChiefApi,
    open: (AgentSpace) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val agent = row.agent
    val spaces = page.spaces ?: emptyList()
    val notHere = spaces.filter { !it.here }
    val model = LocalSpacesModel.current
    // True while no spaces request is in flight.
    val idle = "spaces" !in page.busy
    ManageList(listOf(Unit)) {
        notHere.forEach { s ->
            ManageRow(
                title = s.name,
                trailing = { ChiefText(if (idle) "›" else "adding…", ChiefType.small, Chief.colors.textSecondary) },
                onClick = {
                    if (idle) {
                        scope.launch {
                            // The id is lowercased here as in AddToPane, so both paths hand
                            // addAgent the same form of the id. open(s) runs only after addAgent
                            // returns, and it still runs when no spaces model is present.
                            model?.addAgent(s.spaceId, agent.id.lowercase())
                            open(s)
                        }
                    }
                },
            )
        }
        if (notHere.isEmpty()) {
            // The handler is empty, so tapping this row does nothing.
            QuietRow("Already in every space you named.") {}
        }
    }
}
