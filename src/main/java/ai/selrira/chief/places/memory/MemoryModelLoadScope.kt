/*
 * Starts three concurrent fetches, for people, coverage and first read. Each fetch runs through
 * placeAttempt, and its result is merged into the matching model field with MemoryModel.settled. A
 * reply is dropped if epoch or readToken no longer match the model when it arrives. The returned
 * Job tracks only the first-read fetch.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryApi
import ai.selrira.chief.places.placeAttempt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.loadMemory(
  epoch: Long,
  model: MemoryModel,
  readToken: Long,
  source: MemoryApi,
): Job {
  // A result only lands if no newer load or overview read has started since.
  fun live() = epoch == model.generation && readToken == model.overviewRead
  launch { val read = placeAttempt { source.people() }; if (live()) model.people = MemoryModel.settled(model.people, MemoryLoad.of(read)) }
  launch { val read = placeAttempt { source.coverage() }; if (live()) model.coverage = MemoryModel.settled(model.coverage, MemoryLoad.of(read)) }
  return launch { val read = placeAttempt { source.firstRead() }; if (live()) model.firstRead = MemoryModel.settled(model.firstRead, MemoryLoad.of(read)) }
}
