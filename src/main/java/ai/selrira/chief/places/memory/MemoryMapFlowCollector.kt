/*
 * Turns sets of changed sync keys into memory map updates: memory_map changes deliver the sync
 * engine's kept copy, while board_item or space changes launch a throttled read, timed by the
 * caller's LongRef.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryMapRead
import ai.selrira.chief.places.world.WorldHostInfo
import ai.selrira.chief.sync.SyncEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class MemoryMapFlowCollector(private val host: MemoryMapHost, private val sync: SyncEngine, private val info: WorldHostInfo, private val lastPoke: Ref.LongRef, private val scope: CoroutineScope, private val readMap: suspend () -> Unit, ) : FlowCollector<Set<String>> {
    override suspend fun emit(changed: Set<String>) {
        if (!host.isReady) {
            return
        }
        // Takes priority: no read is launched even if board_item or space changed too, and nothing
        // happens when no personal map is kept.
        if (changed.contains("memory_map")) {
            val delivered: MemoryMapRead? = sync.keptMemoryMap("personal")
            if (delivered != null) host.deliver(delivered, null, info)
            return
        }
        if (!changed.contains("board_item") && !changed.contains("space")) {
            return
        }
        // Related changes trigger a fresh read at most once every three seconds.
        val now: Long = System.currentTimeMillis()
        // E.g. last poke at 10000 ms: a change at 12500 is skipped, one at 13000 reads.
        if (now - lastPoke.element >= 3000L) {
            lastPoke.element = now
            scope.launch(
                block = ReadMapOnChange(readMap)
            )
        }
    }
}
