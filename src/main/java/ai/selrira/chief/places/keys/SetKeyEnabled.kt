/*
 * Suspends while the keys model turns one row on or off.
 */
package ai.selrira.chief.places.keys

internal suspend fun setKeyEnabled(
    model: KeysModel,
    row: KeyRow,
    on: Boolean,
) {
    model.setEnabled(row, on)
}
