/*
 * When addPerson returns true, sets adding to false and empties person; otherwise both states keep
 * their values.
 */
package ai.selrira.chief.places.memory

import androidx.compose.runtime.MutableState

suspend fun ProjectsModel.addPersonAndReset(typed: String, adding: MutableState<Boolean>, person: MutableState<String>) {
    if (addPerson(typed)) { adding.value = false; person.value = "" }
}
