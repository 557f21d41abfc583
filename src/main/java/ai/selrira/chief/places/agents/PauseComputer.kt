package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.pauseMachine

import java.time.Instant

/** Pauses a computer, until [until] when given, and returns the line that says so. */
internal suspend fun pauseComputer(api: ChiefApi, deviceId: DeviceId, until: Instant?, name: String): String {
    api.agentsPlace.pauseMachine(deviceId, until)
    // The pause was sent first, so this line is built only after that call returns.
    val u = until?.let { "until ${AgentsWords.time(it)}" } ?: "until you resume it"
    return "$name is paused $u. It takes none of its work meanwhile; what it already started, it finishes."
}
