/*
 * Renders one project suggestion by passing its arguments straight through to SuggestionRow.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectSuggestion

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun ChiefSuggestsItem(
    model: ProjectsModel,
    targets: List<SuggestionTarget>,
    tracked: List<ProjectSuggestion?>,
    anchor: (String) -> Modifier,
    animate: Boolean,
    s: ProjectSuggestion,
) {
    // The anchor receives "suggestion:" followed by the suggestion id, so each row gets its own
    // key.
    SuggestionRow(model, s, targets, tracked, anchor("suggestion:${s.id}"), animate)
}
