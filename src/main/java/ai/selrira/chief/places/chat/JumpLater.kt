/*
 * Calls the thread's jumpHuman from the given point with false.
 */
package ai.selrira.chief.places.chat

internal suspend fun jumpLater(thread: ChatThread, from: String) {
    thread.jumpHuman(from, false)
}
