package ai.selrira.chief.places.memory

import kotlinx.coroutines.CoroutineScope

/**
 * Same body as MemoryMapReadCoroutine; launched for reads triggered by change events.
 */
class MemoryMapLaunchedReadCoroutine(private val readMap: suspend () -> Unit, ) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = readMap()
}
