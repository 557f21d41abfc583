package ai.selrira.chief.places.memory

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Forgets, then shuts the dialog only when forgetting succeeded.
 */
private class ForgetCoroutine(
    private val model: MemoryModel,
    private val open: MutableState<Boolean>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A false result leaves the open state unchanged, so the dialog stays shown.
        if (model.forget()) {
            open.value = false
        }
    }
}
