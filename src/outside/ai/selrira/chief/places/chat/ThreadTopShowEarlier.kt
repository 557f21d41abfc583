/*
 * Coroutine body that, when launched, asks its thread for earlier history and suspends until
 * showEarlier returns.
 */
package ai.selrira.chief.places.chat

import kotlinx.coroutines.CoroutineScope

/** Loads the thread's earlier history. */
internal class ThreadTopShowEarlier(private val thread: ChatThread) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        thread.showEarlier()
    }
}
