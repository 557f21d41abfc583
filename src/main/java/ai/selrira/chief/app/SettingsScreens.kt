package ai.selrira.chief.app

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ManageChevron
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private val diagnosticScreenLabel: @Composable () -> Unit = { DiagnosticsScreen() }

private val settingsResumePauseAction: @Composable RowScope.() -> Unit = {
    ButtonText("Resume")
}

/**
 * The ColumnScope receiver limits this pill to Column-scoped slots. The WAITING tone is what marks
 * the paused state.
 */
private val settingsPausedStatePill: @Composable ColumnScope.() -> Unit = {
    StatePill(text = "Paused", tone = PillTone.WAITING)
}

/**
 * The four chevron markers have identical content but are separate instances, so one row's marker
 * can change without touching the others.
 */
private val settingsConnectionNavigationMarker: @Composable () -> Unit = {
    ManageChevron()
}

private val settingsNotificationsNavigationMarker: @Composable () -> Unit = {
    ManageChevron()
}

private val settingsNotificationContentNavigationMarker: @Composable () -> Unit = {
    ManageChevron()
}

private val settingsQuietHoursNavigationMarker: @Composable () -> Unit = {
    ManageChevron()
}

private val settingsReportProblemButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Report a problem")
}

private val settingsCopyDetailsButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Copy details")
}

private val settingsCopyButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Copy")
}

/**
 * Only the title is passed, so every other ManageRow parameter keeps its default. The version text
 * is a literal and stays as written until edited here.
 */
private val settingsAppVersionDetail: @Composable () -> Unit = {
    ManageRow(
        title = "Chief for Android 0.1.12935",
    )
}

private val settingsAppVersionNavigationMarker: @Composable () -> Unit = {
    ManageChevron()
}

// Renders the given row as is.
private val settingsOpenSourceRows: @Composable (@Composable () -> Unit) -> Unit = { licenseRow ->
    licenseRow()
}
