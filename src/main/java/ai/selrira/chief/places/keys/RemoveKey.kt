package ai.selrira.chief.places.keys

/** Removes the key through [KeysModel.remove], passing along the flag chosen by the caller. */
internal suspend fun removeKey(
    model: KeysModel,
    row: KeyRow,
    confirmed: Boolean,
) {
    // The confirmed flag passes through unchanged; remove alone decides what it means.
    model.remove(row, confirmed)
}
