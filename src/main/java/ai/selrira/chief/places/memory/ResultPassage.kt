package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.Passage

import androidx.compose.runtime.Composable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One result. A tap opens it by its handle. */
@Composable
fun ResultPassage(scope: CoroutineScope, model: MemoryModel, passage: Passage) {
  // A tap launches the open in the caller's scope, outside composition.
  PassageRow(passage, { scope.launch { model.open(passage.handle) } })
}
