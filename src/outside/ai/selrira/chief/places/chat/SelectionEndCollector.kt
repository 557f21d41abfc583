package ai.selrira.chief.places.chat

import kotlinx.coroutines.flow.FlowCollector

/** Ends the selection whenever the collected flow emits true. */
class SelectionEndCollector(private val selection: ChatSelection) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false value is ignored and never starts a selection.
        if (value) selection.end()
    }
}
