package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.RoutingPreference
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.removeRouting

/** Removes the routing for the preference's repository. */
suspend fun removeRoutingPreference(api: ChiefApi, preference: RoutingPreference) =
    api.agentsPlace.removeRouting(preference.repository)
