/*
 * Coroutine body whose only step is to refresh the notification choices.
 */
package ai.selrira.chief.app

import kotlinx.coroutines.CoroutineScope

class RefreshAfterChange(private val choices: NotificationChoices) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        choices.refresh()
    }
}
