package ai.selrira.chief.places.memory

import kotlinx.coroutines.CoroutineScope

/**
 * Launched for reads triggered by change events.
 */
class ReadMapOnChange(private val readMap: suspend () -> Unit, ) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = readMap()
}
