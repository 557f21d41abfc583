/*
 * Suspends while sync.updates is collected, passing each update to a MemoryMapFlowCollector built
 * from the host, scope and re-read callback.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.places.world.WorldHostInfo
import ai.selrira.chief.sync.SyncEngine
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal suspend fun observeMemoryMapUpdates(
	sync: SyncEngine,
	host: MemoryMapHost,
	info: WorldHostInfo,
	scope: CoroutineScope,
	readMap: suspend () -> Unit,
) {
	// Zero start for the collector's lastPoke counter.
	var generationSeen = 0L
	sync.updates.collect(
		MemoryMapFlowCollector(
			host = host,
			sync = sync,
			info = info,
			lastPoke = Ref.LongRef().apply { element = generationSeen },
			scope = scope,
			readMap = readMap,
		),
	)
}
