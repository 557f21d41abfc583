/*
 * Wraps the same chiefChangeReadSpaces call as the load does, with the same state, for use as a
 * retry.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

class ChiefChangeSpacesRetry(private val spacesUnread: MutableState<Boolean>, private val api: ChiefApi, private val inSpaces: MutableState<List<Message>?>) {
  suspend operator fun invoke(scope: CoroutineScope) {
    chiefChangeReadSpaces(spacesUnread, api, inSpaces)
  }
}
