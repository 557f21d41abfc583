/*
 * A searchable picker of caps that can be brought into a space. It asks the model to load the
 * space's addable caps and draws nothing but progress until spaces.addable has an entry for the
 * space. It then filters the groups with AddCapWords.matching and the query, and draws each group
 * under its title. Tapping a row brings that cap in through the model and then calls onDone.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/** The caps you could bring into a space, by group, with a search; picking one brings it in. */
@Composable
internal fun SpaceAddCapPicker(spaces: SpacesModel, spaceId: String, onDone: () -> Unit) {
    LaunchedEffect(spaceId) { spaces.loadAddable(spaceId) }
    // The query is remembered per spaceId, so a different space starts with an empty search.
    var query by rememberSaveable(spaceId) { mutableStateOf("") }
    val addable = spaces.addable[spaceId]
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        // With no entry yet for this space, the early return skips both the search field and the
        // list.
        if (addable == null) {
            ChatProgress("Reading your caps…")
            return@Column
        }
        // Each edit keeps at most 120 characters.
        ChiefField(query, { query = it.take(120) }, "Find a cap", Modifier.fillMaxWidth())
        AddCapWords.matching(addable.groups, query).forEach { group ->
            Eyebrow(group.title)
            // Rows are keyed by capId, so a row's state follows its cap when filtering changes the
            // list.
            ManageList(group.caps, itemKey = { it.capId }) { cap ->
                ManageRow(
                    title = cap.title,
                    subtitle = AddCapWords.line(cap, group),
                    onClick = {
                        spaces.scope.launch {
                            // onDone runs only after bring returns; if bring throws, the rest of
                            // the coroutine is skipped and onDone is never called.
                            spaces.bring(spaceId, cap)
                            onDone()
                        }
                    },
                )
            }
        }
    }
}
