package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.resumeMachine

/** A computer taken back named right: one `resumeMachine(deviceId)` call. */
public suspend fun resumeComputer(api: ChiefApi, deviceId: String, name: String): String {
    // The reply quotes the caller's name. The call's own result is dropped.
    api.agentsPlace.resumeMachine(deviceId)
    return "$name takes its work again."
}
