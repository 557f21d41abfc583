package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefApi

/**
 * Each call builds a new WorldFilingApi over this client's tools.
 */
fun ChiefApi.getFiling(): WorldFilingApi = WorldFilingApi(tools)
