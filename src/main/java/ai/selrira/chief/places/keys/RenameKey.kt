/*
 * Renames the row to whatever text the handle holds when called.
 */
package ai.selrira.chief.places.keys

import androidx.compose.runtime.MutableState

internal suspend fun renameKey(
    model: KeysModel,
    row: KeyRow,
    handle: MutableState<String>,
) {
    model.rename(row, handle.value)
}
