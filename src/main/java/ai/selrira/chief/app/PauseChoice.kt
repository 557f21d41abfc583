/*
 * Pauses the choices until the instant until() returns when called.
 */
package ai.selrira.chief.app

import java.time.Instant

internal suspend fun pauseChoice(
    choices: NotificationChoices,
    until: () -> Instant,
) {
    choices.pause(until())
}
