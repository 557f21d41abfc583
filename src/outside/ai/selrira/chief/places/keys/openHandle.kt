/*
 * Opens the given handle through the model and returns its result.
 */
package ai.selrira.chief.places.keys

internal suspend fun openHandle(model: KeysModel, handle: String) = model.open(handle)
