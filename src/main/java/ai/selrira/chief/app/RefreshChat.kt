/*
 * Suspending wrapper that asks the given chat model to refresh.
 */
package ai.selrira.chief.app

import ai.selrira.chief.places.chat.ChatModel

internal suspend fun refreshChat(model: ChatModel) {
    model.refresh()
}
