/*
 * Reacts to sync change sets once the host is ready: memory_map changes deliver the kept map or
 * withhold a shown scene, while board_item or space changes launch readMap in scope, throttled by
 * the caller-owned lastPoke timestamp.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.places.world.WorldHostInfo
import ai.selrira.chief.sync.SyncEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class MemoryMapCollector(
  private val host: MemoryMapHost,
  private val sync: SyncEngine,
  private val scopeKey: String,
  private val info: WorldHostInfo,
  private val lastPoke: Ref.LongRef,
  private val scope: CoroutineScope,
  private val readMap: suspend () -> Unit,
) : FlowCollector<Set<String>> {

  override suspend fun emit(changes: Set<String>) {
    if (!host.isReady) return
    // Only the first matching branch runs, so a set holding both memory_map and board_item
    // delivers without re-reading.
    when {
      "memory_map" in changes -> {
        val kept = sync.keptMemoryMap(scopeKey)
        if (kept != null) host.deliver(kept, null, info) else if (host.hasScene) {
          host.withhold("unavailable", "This Space's memory map is unavailable right now.")
        }
      }
      // A change to the Space's board items or the Space itself re-reads the map,
      // at most once every 2.5 seconds.
      "board_item" in changes || "space" in changes -> {
        val now = System.currentTimeMillis()
        // With lastPoke at 10000, a change at 11000 is skipped and one at 12500 launches.
        if (now - lastPoke.element >= 2500L) {
          lastPoke.element = now
          scope.launch { readMap() }
        }
      }
    }
  }
}
