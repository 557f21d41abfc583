package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.restartMachine

/** "Restart" on a computer: one facility call; the reply is whatever that call hands back. */
public suspend fun restartComputer(api: ChiefApi, deviceId: String) = api.agentsPlace.restartMachine(deviceId)
