/*
 * Passes api and generation straight to readSameDomain on the receiving ChatModel.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi

private suspend fun ChatModel.readSameDomainForRefresh(api: ChiefApi, generation: Int) =
    readSameDomain(api, generation)
