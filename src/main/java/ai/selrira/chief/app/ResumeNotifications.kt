/*
 * Suspending wrapper that asks the given notification choices to resume.
 */
package ai.selrira.chief.app

internal suspend fun resumeNotifications(notifications: NotificationChoices) {
    notifications.resume()
}
