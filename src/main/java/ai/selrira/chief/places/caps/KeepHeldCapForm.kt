/*
 * Submits a pasted link and a name through model.addHeld, then clears both fields and closes the
 * form.
 */
package ai.selrira.chief.places.caps

import androidx.compose.runtime.MutableState

suspend fun keepHeldCapForm(
  model: CapsModel,
  pasted: String,
  named: String,
  close: () -> Unit,
  linkState: MutableState<String>,
  labelState: MutableState<String>
) {
  // On false nothing is cleared or closed, so the typed values remain.
  if (model.addHeld(pasted, named)) {
    linkState.value = ""
    labelState.value = ""
    close()
  }
}
