package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.spaces
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Reads the given space; when that read succeeds the spaces are read again, otherwise they are
 * marked unread.
 */
class ChiefChangeSpaceUnread(private val api: ChiefApi, private val spaceId: String, private val spacesUnread: MutableState<Boolean>, private val inSpaces: MutableState<List<Message>?>) {
  suspend operator fun invoke(scope: CoroutineScope) {
    // A Got result triggers a full re-read of the spaces; any other outcome only sets the unread
    // flag and leaves the list as it is.
    when (placeAttempt { api.agentsPlace.spaces("chief", listOf(spaceId)) }) {
      is PlaceRead.Got -> chiefChangeReadSpaces(spacesUnread, api, inSpaces)
      else -> spacesUnread.value = true
    }
  }
}
