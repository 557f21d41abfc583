/*
 * Wraps chiefChangeReadSpaces as a callable object that holds the unread flag, the API and the
 * message-list state it needs.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

class ChiefChangeSpacesLoad(private val spacesUnread: MutableState<Boolean>, private val api: ChiefApi, private val inSpaces: MutableState<List<Message>?>) {
  suspend operator fun invoke(scope: CoroutineScope) {
    chiefChangeReadSpaces(spacesUnread, api, inSpaces)
  }
}
