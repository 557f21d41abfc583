/*
 * Coroutine body that turns sound on or off in the notification choices, using the flag fixed at
 * construction.
 */
package ai.selrira.chief.app

import kotlinx.coroutines.CoroutineScope

class SetSoundAction(private val choices: NotificationChoices, private val enabled: Boolean) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        choices.setSound(enabled)
    }
}
