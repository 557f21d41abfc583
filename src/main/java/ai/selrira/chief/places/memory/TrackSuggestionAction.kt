/*
 * Captures a suggestion and a name so that a later call with a ProjectsModel makes the TRACK
 * choice for that suggestion.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectSuggestion
import ai.selrira.chief.client.places.SuggestionChoice

/** Chooses to track [suggestion] under the [given] name. */
internal class TrackSuggestionAction(
    private val suggestion: ProjectSuggestion,
    private val given: String,
) : suspend (ProjectsModel) -> Unit {
    override suspend fun invoke(model: ProjectsModel) {
        // The given name is passed to choose as it stands.
        model.choose(suggestion, SuggestionChoice.TRACK, given)
    }
}
