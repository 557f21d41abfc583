package ai.selrira.chief.places.chat

import kotlinx.coroutines.CoroutineScope

/** A quote chip's reveal action, bound to one message id. */
internal class OpenQuoteReveal(
    private val thread: ChatThread,
    private val id: String,
) : suspend CoroutineScope.() -> Unit {
    /**
     * Always reveals the id bound at construction; the scope is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        thread.reveal(id)
    }
}
