package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi

/** Load what the access request needs. */
internal suspend fun loadChatRequestAccess(access: ChatRequestAccess, api: ChiefApi) = access.load(api)
