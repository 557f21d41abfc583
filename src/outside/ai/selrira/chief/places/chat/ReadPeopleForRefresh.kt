/*
 * Forwards api and generation unchanged to readPeople on the receiving ChatModel.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi

private suspend fun ChatModel.readPeopleForRefresh(api: ChiefApi, generation: Int) =
    readPeople(api, generation)
