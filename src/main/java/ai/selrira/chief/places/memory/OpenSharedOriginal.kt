package ai.selrira.chief.places.memory

/** Open the shared original by its handle. */
suspend fun openSharedOriginal(model: SharedModel, handle: String) = model.openOriginal(handle)
