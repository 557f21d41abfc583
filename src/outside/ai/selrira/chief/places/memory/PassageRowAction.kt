package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.Passage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opening a passage is a suspend call, so the row cannot call it
 * from a click handler directly.
 */
private class PassageRowAction(
    private val scope: CoroutineScope,
    private val model: MemoryModel,
) : @Composable (Passage) -> Unit {
    @Composable
    override fun invoke(passage: Passage) {
        // Keyed on all three, so a new passage gets a handler that opens its own handle.
        val onOpen = remember(scope, model, passage) {
            {
                scope.launch {
                    model.open(passage.handle)
                }

                // Otherwise the lambda's value would be the Job from launch.
                Unit
            }
        }

        PassageRow(passage, onOpen)
    }
}
