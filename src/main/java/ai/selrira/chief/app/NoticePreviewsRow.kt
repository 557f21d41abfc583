package ai.selrira.chief.app

import ai.selrira.chief.client.places.NotificationPreferences
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.ManageSwitch
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The page's messages-preview switch; a toggle saves itself, and the switch is off-limits while a
 * save is running.
 */
@Composable
fun NoticePreviewsRow(preferences: NotificationPreferences, notifications: NotificationChoices, scope: CoroutineScope) {
    // The switch shows the stored value, so it moves only once the preferences change. It is
    // disabled while `saving` is true, so a toggle can't start a second save during one.
    ManageRow(
        title = "Previews", subtitle = SettingsWords.previews(preferences.previews), trailing = {
            ManageSwitch(
                on = preferences.previews,
                described = "Previews",
                enabled = notifications.saving.not(),
                change = { next -> scope.launch { notifications.setPreviews(next) } },
            )
        })
}
