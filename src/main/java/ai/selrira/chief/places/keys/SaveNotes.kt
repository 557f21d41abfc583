package ai.selrira.chief.places.keys

/**
 * Notes pass through unfiltered and unreordered, and an empty list is sent as is.
 */
internal suspend fun saveKeyNotes(
    model: KeysModel,
    row: KeyRow,
    notes: List<String>,
) {
    model.saveNotes(row, notes)
}
