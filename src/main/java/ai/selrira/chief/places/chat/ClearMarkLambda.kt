package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError

suspend fun ChatModel.clearMark(api: ChiefApi, id: String, connection: Int) {
    try {
        api.chat.setMarkedUnread(conversationId = id, markedUnread = false)
    } catch (failure: ChiefError) {
        if (generation == connection) notice = failure.message
    }
}
