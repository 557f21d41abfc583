package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi

/** Share the memory. */
internal suspend fun shareChatMemory(memory: ChatShareMemory, api: ChiefApi) = memory.share(api)
