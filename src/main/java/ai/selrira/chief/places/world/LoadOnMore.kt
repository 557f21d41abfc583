package ai.selrira.chief.places.world

/**
 * Loads the model for worldMore.
 */
suspend fun loadOnMore(model: WorldModel) { model.load() }
