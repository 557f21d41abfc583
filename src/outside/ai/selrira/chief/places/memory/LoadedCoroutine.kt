/*
 * A block that launch can run, asking the model to read more; it holds only the model.
 */
package ai.selrira.chief.places.memory

import kotlinx.coroutines.CoroutineScope

private class LoadedCoroutine(
    private val model: MemoryModel,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.readMore()
    }
}
