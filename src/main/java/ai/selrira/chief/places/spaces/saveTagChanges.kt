/*
 * Saves the space tags and your own tags, skipping each one unless it is permitted and was edited.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDetail

suspend fun saveTags(
    detail: SpaceDetail,
    tagLine: String,
    model: SpacesModel,
    space: String,
    yourTagLine: String,
) {
    // Unchanged means the line equals the stored tags joined like "a, b", so "a,b" is still saved.
    if (detail.maySetSpaceTags && tagLine != detail.tags.joinToString(", ")) {
        model.saveTags(tagLine, space)
    }
    if (detail.inSpace && yourTagLine != detail.yourTags.joinToString(", ")) {
        model.saveYourTags(yourTagLine, space)
    }
}
