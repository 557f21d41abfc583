package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceCap

import kotlinx.coroutines.CoroutineScope

// Reads the carried flag at call time (!cap.callable), not composition time.
internal class BroughtRowCallableAction(private val spaces: SpacesModel, private val cap: SpaceCap, private val spaceId: String) {
  /**
   * Sends the negation of cap.callable as read now; spaceId picks which space's row changes.
   */
  suspend operator fun CoroutineScope.invoke() { spaces.setCallable(cap, spaceId, !cap.callable) }
}
