package ai.selrira.chief.places.world

/**
 * Loads the model when the WorldPlace lifecycle observer receives its event.
 */
suspend fun loadOnObserve(model: WorldModel) { model.load() }
