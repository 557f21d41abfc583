/*
 * Wraps one call to the model's correct as a block that launch can run.
 */
package ai.selrira.chief.places.memory

import kotlinx.coroutines.CoroutineScope

/**
 * Saves one correction.
 */
private class CorrectionCoroutine(
    private val model: MemoryModel,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.correct()
    }
}
