/*
 * Saves the edited instructions against the version that was shown. While the save runs, a flag is
 * set. If the save succeeds, editing is closed and the instructions are loaded again.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentInstructions
import ai.selrira.chief.client.places.AgentSummary
import androidx.compose.runtime.MutableState

/**
 * Save the edited instructions under the shown version. On success, leave editing
 * and reload.
 */
suspend fun instructionsSave(
  page: AgentPageModel,
  shown: AgentInstructions,
  key: String,
  api: ChiefApi,
  agent: AgentSummary,
  load: suspend () -> Unit,
  saving: MutableState<Boolean>,
  text: MutableState<String>,
  editing: MutableState<Boolean>,
) {
  // Set before the request so the save label can show progress.
  saving.value = true
  val saved =
    try {
      page.saveInstructions(shown.replacingSkill(text.value), shown.version, key, api, agent)
    } finally {
      // Clearing the flag in finally means it is reset even when the save throws.
      saving.value = false
    }
  // If the save fails, editing stays open with the typed text still in place.
  if (saved) {
    editing.value = false
    load()
  }
}
