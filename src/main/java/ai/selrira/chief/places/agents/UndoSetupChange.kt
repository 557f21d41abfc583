package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.undoSetupDraft

/** Undoes the setup change [change] through the agents place. */
internal suspend fun undoSetupChange(api: ChiefApi, change: String): String? =
    api.agentsPlace.undoSetupDraft(change)
