/*
 * Coroutine body that refreshes the notification choices, with the same code as
 * RefreshAfterChange.
 */
package ai.selrira.chief.app

import kotlinx.coroutines.CoroutineScope

class RefreshChoices(private val choices: NotificationChoices) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        choices.refresh()
    }
}
