package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatThread

/**
 * Refresh an open discussion through [ChatThread.refresh], as the "Refresh conversation" menu item does.
 */
internal suspend fun refreshChat(thread: ChatThread) {
    // Suspends until the thread's refresh returns, so callers need a coroutine.
    thread.refresh()
}
