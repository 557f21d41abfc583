package ai.selrira.chief.places.keys

import androidx.compose.runtime.MutableState

/**
 * Ticked ids not among choices are dropped. Nothing ticked saves an empty list.
 */
internal suspend fun saveMakers(
    model: KeysModel,
    detail: KeyDetailModel,
    choices: List<KeyMember>,
    state: MutableState<Set<String>>,
) {
    val row = detail.row
    val ids = choices.map { it.id }
    // Keep the offered member ids in their listed order, only those currently ticked.
    model.saveMakers(row, ids.filter { it in state.value })
}
