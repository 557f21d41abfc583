package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityEntry
import ai.selrira.chief.client.places.SecurityView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Shows one security entry as a preset card, filtered by the current query and kind. */
class SecurityEntryContent(
    private val spaces: SpacesModel,
    private val space: String,
    private val view: SecurityView?,
    private val openAccess: (SecurityEntry) -> Unit,
    private val query: MutableState<String>,
    private val kind: MutableState<String>,
) {
    /**
     * Reading query and kind here subscribes the card to both states, so editing either recomposes
     * it. isAdmin is always passed as true.
     */
    @Composable
    operator fun invoke(entry: SecurityEntry) =
        SecurityPresetCard(spaces, space, view, entry, isAdmin = true, query.value, kind.value, openAccess)
}
