package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.MachineWorkChange
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.setMachineWork
import ai.selrira.chief.client.places.FleetMachine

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

/**
 * Push one edited work record to one computer and, when the model reports the save as ok,
 * put the sheet away.
 */
internal suspend fun saveWork(
    model: AgentsModel,
    api: ChiefApi,
    machine: FleetMachine,
    name: String,
    change: MachineWorkChange,
    dismiss: () -> Unit,
) {
    // The notice is read only after setWork returns, so the sheet stays up until the save call has
    // finished.
    model.setWork(api, machine.deviceId, name, change)
    // A missing or failed notice leaves the sheet up.
    val landed = model.notice?.ok == true
    if (landed) dismiss()
}
