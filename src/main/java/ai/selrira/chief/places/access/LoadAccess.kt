/*
 * Wraps the access model's load in a top-level suspend call.
 */
package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi

suspend fun loadAccess(model: AccessModel, api: ChiefApi) = model.load(api)
