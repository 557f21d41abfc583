package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.computerWork

/** Reads the work of one computer. */
internal suspend fun readWorkGot(api: ChiefApi, deviceId: DeviceId) =
    api.agentsPlace.computerWork(deviceId)
