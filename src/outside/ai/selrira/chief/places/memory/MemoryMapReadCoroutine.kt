/*
 * Coroutine body that ignores its scope and just runs the captured map read.
 */
package ai.selrira.chief.places.memory

import kotlinx.coroutines.CoroutineScope

class MemoryMapReadCoroutine(private val readMap: suspend () -> Unit, ) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = readMap()
}
