/*
 * Suspending wrapper that asks the given notification choices to refresh.
 */
package ai.selrira.chief.app

internal suspend fun refreshNotifications(notifications: NotificationChoices) {
    notifications.refresh()
}
