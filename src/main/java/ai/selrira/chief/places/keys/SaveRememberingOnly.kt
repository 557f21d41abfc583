/*
 * Sets a row to remember only the chosen offered entries.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.KeyRemembering
import androidx.compose.runtime.MutableState

internal suspend fun saveRememberingOnly(
    model: KeysModel,
    row: KeyRow,
    offered: List<String>,
    ticked: MutableState<Set<String>>,
) {
    // Keeps the offered order, and drops ticked values that were never offered.
    model.setRemembering(row, KeyRemembering.Only(offered.filter { it in ticked.value }))
}
