/*
 * Calls the thread's jumpHuman from the given point with true.
 */
package ai.selrira.chief.places.chat

internal suspend fun jumpEarlier(thread: ChatThread, from: String) {
    thread.jumpHuman(from, true)
}
