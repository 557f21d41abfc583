package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.MachineWorkChange
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.setMachineWork

/** Save a machine's work restriction, and say what it did. */
internal suspend fun saveWork(
    api: ChiefApi,
    deviceId: String,
    change: MachineWorkChange,
    name: String,
): String {
    // The message returns only after the call finishes; if it throws, nothing is said.
    api.agentsPlace.setMachineWork(deviceId, change)
    return "Saved the work $name takes. Chief offers it only that work from now on."
}
