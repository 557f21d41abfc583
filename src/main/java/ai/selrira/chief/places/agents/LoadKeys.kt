package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi

/** The place's keys when they are wanted, otherwise an empty list. */
suspend fun loadKeys(
    place: AgentsPlaceApi,
    wantsKeys: Boolean,
) = if (wantsKeys) place.keys() else emptyList()
