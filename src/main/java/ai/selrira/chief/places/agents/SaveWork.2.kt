package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.FleetMachine
import ai.selrira.chief.client.places.MachineWorkChange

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
