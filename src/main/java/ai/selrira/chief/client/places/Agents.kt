package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefApi

/** The agents place over this client's tools. */
val ChiefApi.agentsPlace: AgentsPlaceApi get() = AgentsPlaceApi(tools)
