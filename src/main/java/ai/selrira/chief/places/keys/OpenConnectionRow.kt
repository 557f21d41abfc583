/*
 * Opens a row by passing only its handle to the model.
 */
package ai.selrira.chief.places.keys

internal suspend fun openConnectionRow(model: KeysModel, row: KeyRow) { model.open(row.handle) }
