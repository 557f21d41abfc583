package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceCap

import kotlinx.coroutines.CoroutineScope

// Reads the carried flag at call time (!cap.guestsOk), not composition time.
internal class BroughtRowGuestsAction(private val spaces: SpacesModel, private val cap: SpaceCap, private val spaceId: String) {
  /**
   * Sends the negation of cap.guestsOk as read now; spaceId picks which space's row changes.
   */
  suspend operator fun CoroutineScope.invoke() { spaces.setGuests(cap, spaceId, !cap.guestsOk) }
}
