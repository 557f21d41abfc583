package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceCap

// Invokes SpacesModel.remove with the row's cap and the open space id; the Boolean argument is ignored.
internal class BroughtRowRemoveAction(private val spaces: SpacesModel, private val cap: SpaceCap, private val spaceId: String) {
  /**
   * Takes a Boolean only to fit where a suspend (Boolean) handler is expected; the value never
   * reaches remove.
   */
  @Suppress("UNUSED_PARAMETER")
  suspend operator fun invoke(value: Boolean) { spaces.remove(cap, spaceId) }
}
