package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceLevelChange
import ai.selrira.chief.client.places.SpaceLevelOffer

// Saves a folder's level change with a note naming the computer it is allowed on,
// and goes back once the change was accepted.
suspend fun applyFolderLevel(model: SpacesModel, change: SpaceLevelChange, raises: Boolean, offer: SpaceLevelOffer, computerName: String, back: () -> Unit) {
    val note = LevelChoiceWords.allowedOn(offer.name, computerName)
    // back runs only when setLevel returns true, so after a failed change the caller stays put.
    if (model.setLevel(change, raises, note)) back()
}
