/*
 * Builds the body of an agent page's spaces card, choosing one of three layouts from the agent's
 * space list. A null list shows a single row from spacesCardNoSpaces. A list with no entries
 * flagged `here` shows a single add prompt. Otherwise each flagged space gets its own row,
 * followed by a trailing add row. The shared `adding` state is set by that trailing row and handed
 * to the prompt. `editing`, `spaces`, `free` and the API handles pass through unchanged to every
 * space row.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.places.spaces.SpacesModel
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own; both MutableState fields are owned by the caller, so writes here are
 * seen wherever those states are read.
 */
class AgentPageSpacesCardContent(
    private val all: List<AgentSpace>?,
    private val page: AgentPageModel,
    private val scope: CoroutineScope,
    private val api: ChiefApi,
    private val agent: AgentSummary,
    private val adding: MutableState<Boolean>,
    private val spaces: SpacesModel?,
    private val free: Boolean,
    private val editing: MutableState<String?>,
    private val colors: Palette,
) {
    /**
     * Being an extension on ColumnScope, this can only be called from inside a Column's content.
     */
    @Composable
    fun ColumnScope.ManageSectionContent() {
        // Computed before the null check, so a null list yields an empty `here`; for example,
        // flags true, false, true give two space rows plus the add row.
        val here = all?.filter { it.here }.orEmpty()
        // The null case is checked first, so a null list never reaches the add prompt even though
        // `here` is also empty.
        if (all == null) {
            // listOf(Unit) gives ManageList exactly one item, so the lambda renders once.
            ManageList(listOf(Unit)) { spacesCardNoSpaces(page, scope, api, agent) }
        } else if (here.isEmpty()) {
            ManageList(listOf(Unit)) { spacesCardAddPrompt(adding) }
        } else {
            // Each row is its own composable; the list renders them in turn.
            ManageList(
                here.map { space ->
                    @Composable { spacesCardSpaceItem(space, spaces, free, scope, page, api, agent, editing) }
                } + listOf(
                    @Composable {
                        // The row keeps at least the target height, so it stays tappable. A tap
                        // only sets `adding` to true and leaves the reaction to whoever reads that
                        // state.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = Tokens.Size.target)
                                .clickable(role = Role.Button) { adding.value = true }
                                .padding(horizontal = 14.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // maxLines = 1 keeps the label to a single line.
                            ChiefText("Add to a space ›", ChiefType.small, colors.textSecondary, maxLines = 1)
                        }
                    },
                ),
            ) { it() }
        }
    }
}
