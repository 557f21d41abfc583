/*
 * Suspend callback that asks the model to check the item with the typed and guest text.
 */
package ai.selrira.chief.places.caps

import androidx.compose.runtime.MutableState

internal class AskCheckAction(
    private val model: CapsModel,
    private val item: CapItem,
    private val typed: MutableState<String>,
    private val guest: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Both states are read when the callback runs, so edits made after construction are
        // included.
        model.askCheck(
            item,
            typed.value,
            guest.value,
        )
    }
}
