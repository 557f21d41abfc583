package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDraftView

/**
 * Saves the changes the review form makes to the draft being edited.
 */
internal suspend fun saveNewSpaceReview(spaces: SpacesModel, editing: SpaceDraftView, form: SpaceReview.Form) {
    // Only the draft and the form together make the saved changes.
    val changes = SpaceReview.changes(editing, form)
    spaces.saveReview(changes)
}
