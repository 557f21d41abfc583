package ai.selrira.chief.places.agents

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Swallows every pointer event forever: each change of each event is consumed,
 * so nothing beneath this layer ever receives it.
 */
internal suspend fun AwaitPointerEventScope.consumePointerEvents() {
    // The loop never exits on its own; it stops only when the enclosing pointer-input coroutine is
    // cancelled.
    while (true) {
        val batch = awaitPointerEvent()
        batch.changes.forEach { it.consume() }
    }
}
