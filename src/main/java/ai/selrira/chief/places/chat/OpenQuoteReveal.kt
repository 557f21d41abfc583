package ai.selrira.chief.places.chat

import kotlinx.coroutines.CoroutineScope

/** A quote chip's reveal action, bound to one message id: it always reveals that id. */
@Suppress("FunctionName")
internal fun OpenQuoteReveal(thread: ChatThread, id: String): suspend CoroutineScope.() -> Unit = {
    thread.reveal(id)
}
