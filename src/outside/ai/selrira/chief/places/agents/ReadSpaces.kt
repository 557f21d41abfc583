package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSpace
import androidx.compose.runtime.MutableState

/** Reads the spaces you are in into [inSpaces]; [spacesUnread] tells when they could not be read. */
internal suspend fun readSpaces(spacesUnread: MutableState<Boolean>, api: ChiefApi, inSpaces: MutableState<List<AgentSpace>?>) {
    // A null list with spacesUnread true is what the add-to-space list shows as unreadable.
    chiefChangePageReadSpaces(spacesUnread, api, inSpaces)
}
