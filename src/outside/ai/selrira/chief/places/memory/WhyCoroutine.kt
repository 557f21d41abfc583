/*
 * A block that launch can run, handing its one project to the model's why call when a coroutine
 * runs it.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject

import kotlinx.coroutines.CoroutineScope

private class WhyCoroutine(
    private val model: MemoryModel,
    private val project: MemoryProject,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.why(project)
    }
}
