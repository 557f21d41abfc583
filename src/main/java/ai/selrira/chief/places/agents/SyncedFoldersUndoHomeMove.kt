package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.LocalSource
import ai.selrira.chief.client.places.SourceMove
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.undoHomeMove

/**
 * Undoes a move that made a copy the home of [source].
 *
 * @return what the undo said
 */
public suspend fun undoHomeMoveForSource(
    api: ChiefApi,
    source: LocalSource,
    move: SourceMove,
    deviceId: String,
): String {
    val agents = api.agentsPlace
    // The move is named by its own id together with the source id; only the reply's said text is
    // kept.
    return agents.undoHomeMove(source.id, move.id, deviceId).said
}
