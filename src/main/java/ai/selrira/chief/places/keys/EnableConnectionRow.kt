/*
 * Suspends while the model sets the given row's enabled flag to true.
 */
package ai.selrira.chief.places.keys

internal suspend fun enableConnectionRow(model: KeysModel, row: KeyRow) {
    model.setEnabled(row, true)
}
