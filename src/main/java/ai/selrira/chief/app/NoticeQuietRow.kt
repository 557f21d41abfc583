package ai.selrira.chief.app

import ai.selrira.chief.client.places.NotificationPreferences
import ai.selrira.chief.theme.ManageChevron
import ai.selrira.chief.theme.ManageRow
import androidx.compose.runtime.Composable

/**
 * The page's door to when you're not to be disturbed — a row that shows the answer in words and
 * moves you there. While the preferences haven't arrived, there is no caption yet.
 */
@Composable
fun NoticeQuietRow(preferences: NotificationPreferences?, open: (SettingsPage) -> Unit) {
    // Null quietHours reads "Off". Only missing preferences leave the caption empty. This row
    // opens the same page as the interrupts row.
    ManageRow(
        title = "Quiet hours",
        subtitle = preferences?.let { SettingsWords.quiet(it.quietHours) },
        onClick = { open(SettingsPage.NOTIFICATIONS) },
        trailing = { ManageChevron() },
    )
}
