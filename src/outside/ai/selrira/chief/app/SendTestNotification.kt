/*
 * Coroutine body that asks the notification choices to send a test notification.
 */
package ai.selrira.chief.app

import kotlinx.coroutines.CoroutineScope

class SendTestNotification(private val choices: NotificationChoices) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        choices.sendTest()
    }
}
