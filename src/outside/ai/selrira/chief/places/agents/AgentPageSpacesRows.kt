/*
 * Renders the spaces an agent could still be added to, as the content of a single item. Two empty
 * cases are checked in order; otherwise the rows are stacked with hairline dividers between them.
 * A click always clears `adding`. With a SpacesModel present it records the chosen space in
 * `addingTo`. Without one it calls page.changeSpace directly, but only when `free` is true;
 * otherwise the click does nothing more.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.places.spaces.SpacesModel
import ai.selrira.chief.theme.CardEmptyLine
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * `all` and `others` are used as given; nothing here derives `others` from `all`.
 */
class AgentPageSpacesRows(
    private val all: List<AgentSpace>,
    private val others: List<AgentSpace>,
    private val colors: Palette,
    private val adding: MutableState<Boolean>,
    private val spaces: SpacesModel?,
    private val addingTo: MutableState<String?>,
    private val free: Boolean,
    private val scope: CoroutineScope,
    private val page: AgentPageModel,
    private val api: ChiefApi,
    private val agent: AgentSummary,
) {
    /**
     * The Unit argument is ignored; it only lets an instance be called like a function of Unit.
     */
    @Composable
    operator fun invoke(it: Unit) {
        when {
            // An empty `all` takes priority, so empty `all` plus empty `others` shows this
            // message.
            all.isEmpty() -> CardEmptyLine("You are in no space yet")
            // Reached only when `all` is non-empty, meaning no candidate spaces remain.
            others.isEmpty() -> CardEmptyLine("It is in every space of yours")
            else -> Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A divider precedes every row but the first, so three spaces give two dividers.
                others.forEachIndexed { i, space ->
                    if (i > 0) Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(colors.line))
                    PageRow(
                        title = space.name,
                        subtitle = AgentPageWords.people(space),
                        value = "Add ›",
                        leading = { SpaceRowIcon() },
                        onClick = {
                            adding.value = false
                            if (spaces != null) addingTo.value = space.spaceId
                            else if (free) scope.launch {
                                // The launch returns at once, so `adding` is already false before
                                // changeSpace runs, and its result is not awaited here.
                                page.changeSpace(space.spaceId, add = true, api = api, agent = agent)
                            }
                        },
                    )
                }
            }
        }
    }

}
