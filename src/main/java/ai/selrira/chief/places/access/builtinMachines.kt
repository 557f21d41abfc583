package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi

// Loads the agent machines.
internal suspend fun builtinMachines(api: ChiefApi) =
    api.agents.machines()
