/*
 * Coroutine body that passes the notify value, fixed at construction, to the notification choices.
 */
package ai.selrira.chief.app

import kotlinx.coroutines.CoroutineScope

class SetNotify(private val choices: NotificationChoices, private val value: String) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        choices.setNotify(value)
    }
}
