package ai.selrira.chief.places.caps

import ai.selrira.chief.places.keys.KeysModel

/** Lets an open service know it came back, if there is one, then rereads the gallery. */
suspend fun rereadAfterService(keys: KeysModel, model: CapGalleryModel) {
  // With no open service the call is skipped, and only the reread runs.
  keys.service?.cameBack()
  model.reread()
}
