/*
 * Opens through the model from a bare handle, with no row needed.
 */
package ai.selrira.chief.places.keys

internal suspend fun openKeyHandle(model: KeysModel, handle: String) { model.open(handle) }
