/*
 * A suspend action that asks the chat thread to close the composer request for the given working
 * state.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadWorking

 private class ChatRequestFooterCloseComposerRequest(
    private val thread: ChatThread,
    private val working: ThreadWorking,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        thread.closeComposerRequest(working)
    }
}
