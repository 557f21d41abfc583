/*
 * Passes the id straight to the thread's suspending reveal call.
 */
package ai.selrira.chief.places.chat

suspend fun revealThread(thread: ChatThread, id: String) {
    thread.reveal(id)
}
