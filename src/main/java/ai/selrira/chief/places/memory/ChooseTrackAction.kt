/*
 * Wraps one model call as an object usable wherever a suspend (ProjectsModel) -> Unit is expected.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.SuggestionChoice

/** Chooses [SuggestionChoice.TRACK] for the selected suggestions. */
class ChooseTrackAction : suspend (ProjectsModel) -> Unit {
    override suspend fun invoke(model: ProjectsModel) {
        model.chooseSelected(SuggestionChoice.TRACK)
    }
}
