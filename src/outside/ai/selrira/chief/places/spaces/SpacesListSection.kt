/*
 * Lays out the given rows in a ManageList keyed by each row's id. Each row is drawn through
 * spacesListRowContent with the shared chat model.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.theme.ManageList
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
private fun ColumnScope.SpacesListSection(rows: List<SpaceListRow>, chat: ChatModel) = ManageList(
    rows,
    key = { it.id },
) { row ->
    spacesListRowContent(chat, row)
}
