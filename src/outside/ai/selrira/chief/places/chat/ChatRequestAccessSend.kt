package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi

/** Send the access request. */
internal suspend fun sendChatRequestAccess(access: ChatRequestAccess, api: ChiefApi) = access.send(api)
