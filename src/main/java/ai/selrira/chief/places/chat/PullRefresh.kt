/*
 * Builds a coroutine block that runs the model's pull-to-refresh when launched.
 */
package ai.selrira.chief.places.chat

import kotlinx.coroutines.CoroutineScope

fun pullRefreshTask(chat: ChatModel): suspend CoroutineScope.() -> Unit = {
    chat.pullRefresh()
}
