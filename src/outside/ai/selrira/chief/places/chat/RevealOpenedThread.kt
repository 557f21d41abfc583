/*
 * Forwards at to the thread's reveal and returns what it returns.
 */
package ai.selrira.chief.places.chat

internal suspend fun revealOpenedThread(thread: ChatThread, at: String) = thread.reveal(at)
