package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi

/** Load what the memory share needs. */
internal suspend fun loadChatShareMemory(memory: ChatShareMemory, api: ChiefApi) = memory.load(api)
