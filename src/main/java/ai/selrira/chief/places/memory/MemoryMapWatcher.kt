package ai.selrira.chief.places.memory

import ai.selrira.chief.places.world.WorldHostInfo
import ai.selrira.chief.sync.SyncEngine
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

class MemoryMapWatcher(
  private val sync: SyncEngine,
  private val host: MemoryMapHost,
  private val scopeKey: String,
  private val info: WorldHostInfo,
  private val scope: CoroutineScope,
  private val readMap: suspend () -> Unit,
) {
  /**
   * Collect sync updates and deliver the Space's kept memory map whenever it changes. Without a
   * kept map, a scene already shown is withheld as unavailable.
   */
  suspend operator fun invoke() {
    // Starts at 0, so the first board or Space change always triggers a read.
    val lastPoke = Ref.LongRef()
    // Suspends for as long as updates flow or until the calling coroutine is cancelled.
    sync.updates.collect(MemoryMapCollector(host, sync, scopeKey, info, lastPoke, scope, readMap))
  }
}
