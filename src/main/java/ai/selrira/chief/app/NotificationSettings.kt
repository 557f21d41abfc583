package ai.selrira.chief.app

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private val notificationSettingsSendTestButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Send a test notification")
}

/**
 * The text matches the other "Try again" labels, but this is a separate private instance, so
 * editing it changes only this file.
 */
private val notificationSettingsTryAgainButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Try again")
}

private val notificationSettingsRefreshButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Refresh settings")
}

private val notificationSettingsOpenSettingsButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Open Settings")
}

private val notificationSettingsOpenNotificationSettingsButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Open Android's notification settings")
}

/**
 * Resume and Pause label opposite actions. Keep each text matched to the action it sits on.
 */
private val notificationSettingsResumeWorkButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Resume")
}

private val notificationSettingsPauseWorkButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Pause")
}

private val notificationSettingsSaveQuietHoursButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Save quiet hours")
}
