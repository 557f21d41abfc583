package ai.selrira.chief.app

import ai.selrira.chief.client.places.NotificationPreferences
import ai.selrira.chief.theme.ManageChevron
import ai.selrira.chief.theme.ManageRow
import androidx.compose.runtime.Composable

/**
 * The page's door to what may interrupt you — a row that shows the answer in words and moves you
 * there. While the preferences haven't arrived, there is no caption yet.
 */
@Composable
fun NoticeInterruptsRow(preferences: NotificationPreferences?, open: (SettingsPage) -> Unit) {
    // With no preferences yet the caption is null. The click opens the notifications page either
    // way.
    ManageRow(
        title = "What interrupts you",
        subtitle = preferences?.let(SettingsWords::interrupts),
        onClick = { open(SettingsPage.NOTIFICATIONS) },
        trailing = { ManageChevron() },
    )
}
