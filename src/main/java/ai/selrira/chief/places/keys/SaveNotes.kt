/*
 * Suspends while the keys model saves the given notes for one row.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.KeyNote

internal suspend fun saveKeyNotes(
    model: KeysModel,
    row: KeyRow,
    notes: List<KeyNote>,
) {
    model.saveNotes(row, notes)
}
