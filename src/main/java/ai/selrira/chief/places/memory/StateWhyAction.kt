/*
 * Takes both the MemoryModel and the project when built, so invoking it needs only a
 * CoroutineScope before the call reaches memory.why.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject
import kotlinx.coroutines.CoroutineScope

/** Asks the memory model why [project] exists. */
internal class StateWhyAction(
    private val memory: MemoryModel,
    private val project: MemoryProject,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        memory.why(project)
    }
}
