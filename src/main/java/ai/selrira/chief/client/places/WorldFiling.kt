/*
 * Exposes filing on ChiefApi, building a new WorldFilingApi from tools on every access.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefApi

val ChiefApi.filing: WorldFilingApi get() = WorldFilingApi(tools)
