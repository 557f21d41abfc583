/*
 * Builds the composable body of the add-to-space list, picking one empty-state line or a column of
 * rows. The order of the cases matters: a null space list is shown as a failure only when unread
 * is set, and otherwise as still loading.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.theme.CardEmptyLine
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Content of the add-to-space list: a line telling why no space can be offered, or a row for each space the agent
 * is not in yet, split by hairlines.
 */
internal fun AddToSpaceListContent(
    spaces: List<AgentSpace>?,
    unread: Boolean,
    others: List<AgentSpace>,
    colors: Palette,
    choose: (String) -> Unit,
): @Composable (Unit) -> Unit = {
    when {
        spaces == null && unread -> CardEmptyLine("Your spaces can't be read right now")
        // Reached only when unread is false, so a null list here means the read has not finished.
        spaces == null -> CardEmptyLine("Reading your spaces…")
        // Past the null branches, spaces is non-null. An empty list wins over others, whatever
        // others holds.
        spaces.isEmpty() -> CardEmptyLine("You are in no space yet")
        others.isEmpty() -> CardEmptyLine("It is in every space of yours")
        else -> Column {
            // A hairline goes only before the second and later rows, so three spaces give two
            // separators.
            others.forEachIndexed { at, it ->
                if (at > 0) Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(colors.line))
                // Tapping a row passes that space's spaceId to choose.
                PageRow(
                    it.name,
                    subtitle = ChiefChangeWords.peopleWords(it),
                    value = "Add ›",
                    leading = { fleetDot(true, false) },
                ) { choose(it.spaceId) }
            }
        }
    }
}
