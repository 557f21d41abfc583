/*
 * Opens the row by its handle, exactly as openConnectionRow does.
 */
package ai.selrira.chief.places.keys

internal suspend fun openConnectionRowAgain(model: KeysModel, row: KeyRow) { model.open(row.handle) }
