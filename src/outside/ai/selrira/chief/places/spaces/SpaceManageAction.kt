package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDetail

import androidx.compose.runtime.MutableState

// An action on the space manage screen, bound to the model, two state holders, the space detail and a message.
internal class SpaceManageAction(
  private val action: () -> Unit,
  private val spaces: SpacesModel,
  private val status: MutableState<String?>,
  private val working: MutableState<Boolean>,
  private val detail: SpaceDetail,
  private val denied: String,
) : () -> Unit {
  /**
   * Each call passes the same two state holders, so every press writes to the screen's shared
   * status and working values.
   */
  override fun invoke() {
    spaces.runSpaceAction(action, detail, status, working, denied)
  }
}
