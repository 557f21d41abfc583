/*
 * Draws the Notifications settings: first the platform permission and push delivery on this phone,
 * then the account-wide preferences, which are read and written through a NotificationChoices.
 * Each edit is a coroutine call on that object, launched in a remembered scope, and the preference
 * controls are disabled while choices.saving is true. The preference part appears only once
 * choices.preferences has loaded. After that, choices.failure is shown as a failed update; before
 * it, as a failed read. QuietHoursEditor keeps its own copy of the schedule, marks it dirty on
 * each edit and sends it only when Save is pressed, whereas the switches, choices and pause menu
 * send each change at once. The helpers at the end supply the shared rows, the minute picker and
 * the mapping between stored values and their wording.
 */
package ai.selrira.chief.app

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import ai.selrira.chief.client.places.NotificationPreferences
import ai.selrira.chief.client.places.QuietHours
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.push.ChiefPush
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch

private val notificationSettingsSendTestButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Send a test notification")
}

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

private val notificationSettingsResumeWorkButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Resume")
}

private val notificationSettingsPauseWorkButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Pause")
}

private val notificationSettingsSaveQuietHoursButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Save quiet hours")
}

/**
 * The Notifications section of Settings.
 *
 * "Turn on notifications" is an explicit button pressed by the owner on this
 * phone.
 *
 * Delivery on this phone comes first, the account-wide policy second.
 * Individual conversation modes and mentions-only belong to Notifications… in
 * a conversation's menu.
 *
 * Channel importance is decided by the platform: its settings are reached, never
 * duplicated. The delivered kinds are stated plainly.
 */
@Composable
fun NotificationsSection(
    choices: NotificationChoices,
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val permission = rememberNotificationPermission()
    // Lives only as long as this composition. It disables Retry registration and changes that
    // button's label while a reconnect runs.
    val reconnecting = remember { mutableStateOf(false) }

    // Re-reads the account whenever the choices or the permission access change.
    LaunchedEffect(choices, permission.access) {
        // The effect also runs on first composition, so opening the section always fetches. A
        // change in access, for example after the user allows notifications, fetches again.
        choices.refresh()
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.S4),
        horizontalAlignment = Alignment.Start,
    ) {
        PermissionRow(permission)

        // The sound switch and its caption appear only once choices has a sound setting; nothing
        // is drawn in their place before that.
        choices.sound?.let { sound ->
            SwitchRow(
                title = "Play a sound",
                checked = sound.on,
                enabled = !choices.saving,
                onChange = { on -> scope.launch { choices.setSound(on) } },
            )
            Caption("Alerts on this phone pop up either way.")
        }

        // Delivery: a registered device can be tested, an unregistered one
        // can retry its registration.
        if (permission.access == NotificationAccess.ALLOWED) {
            // A null delivery, meaning nothing is known yet, shows neither the test button nor the
            // reconnect controls.
            val delivery = choices.delivery
            if (delivery != null && delivery.registered) {
                ChiefButton(
                    onClick = { scope.launch { choices.sendTest() } },
                    kind = ButtonKind.SECONDARY,
                    fullWidth = true,
                ) { ButtonText("Send a test notification") }
            } else if (delivery != null && !delivery.registered) {
                Caption("This device needs to reconnect for push notifications.")
                ChiefButton(
                    onClick = {
                        reconnecting.value = true
                        scope.launch {
                            // The finally block re-enables the button after success, after a
                            // thrown error and after cancellation of the scope alike.
                            try {
                                choices.reconnect(context)
                            } finally {
                                reconnecting.value = false
                            }
                        }
                    },
                    kind = ButtonKind.SECONDARY,
                    fullWidth = true,
                    enabled = !reconnecting.value,
                ) { ButtonText(if (reconnecting.value) "Reconnecting…" else "Retry registration") }
            }
        }
        // The test outcome words are drawn outside the permission check, so they stay visible even
        // if access changes.
        choices.testResult?.let { result ->
            Caption(result)
        }

        // Shown whatever the permission state, since it only points to Android's own settings.
        KindsRow()

        // Policy: the account-wide preferences.
        val preferences = choices.preferences
        // Without preferences, the whole policy part is replaced: by a spinner while the read is
        // pending, or by the failure words and a retry once choices.failure is set.
        if (preferences == null) {
            val failure = choices.failure
            if (failure == null) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = colors.textMuted,
                    strokeWidth = 2.dp,
                )
            } else {
                ChiefText(
                    "Notification settings are not available yet. $failure",
                    style = ChiefType.small,
                    color = colors.textSecondary,
                )
            }
            // This Try again repeats the read. The retrySave button further down is the one used
            // for a failure after preferences have loaded.
            if (choices.failure != null) {
                ChiefButton(
                    onClick = { scope.launch { choices.refresh() } },
                    kind = ButtonKind.SECONDARY,
                    fullWidth = true,
                ) { ButtonText("Try again") }
            }
        } else {
            Rule()
            // Choice compares preferences.notify with the first element of each notifyWords pair;
            // picking the option already chosen sends nothing.
            Choice(
                label = "Notify me about",
                options = notifyWords,
                value = preferences.notify,
                enabled = !choices.saving,
                onPick = { value -> scope.launch { choices.setNotify(value) } },
            )
            Caption(
                "Person and agent replies are treated alike. To mute one " +
                    "conversation, or have it alert only for mentions and " +
                    "replies, use Notifications… in its menu in Conversations; " +
                    "its unread messages stay in Chief.",
            )

            Rule()
            // Follows the same pattern as the notify choice, with mobileWords supplying the stored
            // values and the wording shown for them.
            Choice(
                label = "Send mobile alerts",
                options = mobileWords,
                value = preferences.mobile,
                enabled = !choices.saving,
                onPick = { value -> scope.launch { choices.setMobile(value) } },
            )
            Caption(
                "When away uses a brief delay on an active, connected desktop. If the " +
                    "message remains unread, mobile still alerts.",
            )

            Rule()
            // Each switch sends its new value at once through choices; this part of the page has
            // no separate save step.
            SwitchRow(
                title = "Include message previews",
                checked = preferences.previews,
                enabled = !choices.saving,
                onChange = { on -> scope.launch { choices.setPreviews(on) } },
            )
            Caption(
                "When off, notifications identify the sender and say that a new " +
                    "message is available. Android's own privacy settings still apply.",
            )

            Rule()
            // PauseRow and QuietHoursEditor receive the whole preferences object, so they can read
            // the pause end and the saved schedule.
            PauseRow(choices, preferences)

            Rule()
            QuietHoursEditor(choices, preferences)
            Caption(
                "Quiet time silences interruptions. Unread messages remain " +
                    "available, and Android's Do Not Disturb keeps control.",
            )

            // The saving line and the failed-update text are independent checks, so both can
            // appear, one below the other.
            if (choices.saving) {
                ChiefText("Saving…", style = ChiefType.small, color = colors.textMuted)
            }
            if (choices.failure != null) {
                ChiefText(
                    "Chief couldn't finish the notification update. Your last " +
                        "saved settings remain in place.",
                    style = ChiefType.small,
                    color = colors.warning,
                )
                // Calls retrySave, not refresh, because with preferences present the failure is
                // treated as a failed update, as the words above say.
                ChiefButton(
                    onClick = { scope.launch { choices.retrySave() } },
                    kind = ButtonKind.SECONDARY,
                    fullWidth = true,
                ) { ButtonText("Try again") }
            }
        }
    }
}

/** The platform permission: a state pill, the settings path and the push edge. */
@Composable
internal fun PermissionRow(permission: NotificationPermission) {
    val colors = Chief.colors
    // One layout per access state. ALLOWED shows only the state pill, because the delivery
    // controls follow in the section.
    when (permission.access) {
        NotificationAccess.ALLOWED -> {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = Tokens.Size.target),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                ChiefText(
                    text = "On this phone",
                    style = ChiefType.ui,
                    color = colors.text,
                    modifier = Modifier.weight(1f),
                )
                StatePill(text = "Allowed", tone = PillTone.OK)
            }
        }
        NotificationAccess.NOT_ASKED -> {
            ChiefButton(
                onClick = { permission.request() },
                kind = ButtonKind.SECONDARY,
                fullWidth = true,
                enabled = !permission.asking,
            ) {
                if (permission.asking) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        color = LocalContentColor.current,
                        strokeWidth = 2.dp,
                    )
                }
                ButtonText("Turn on notifications")
            }
        }
        NotificationAccess.DENIED -> {
            ChiefText(
                text = "Notifications are off in Android's settings.",
                style = ChiefType.ui,
                color = colors.text,
            )
            // In the denied state no request button is offered; this button opens the platform
            // settings instead.
            ChiefButton(
                onClick = { permission.openSettings() },
                kind = ButtonKind.SECONDARY,
                fullWidth = true,
            ) { ButtonText("Open Android settings") }
        }
    }
    // This caption appears under every access state; it depends on ChiefPush.configured for the
    // current context, not on the permission.
    if (!ChiefPush.configured(LocalContext.current)) {
        Caption("Push notifications are not configured in this build.")
    } else {
        Caption("Chief can tell this phone when something waits for you.")
    }
}

/** Quiet-hours schedule, its days and its IANA zone. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun QuietHoursEditor(
    choices: NotificationChoices,
    preferences: NotificationPreferences,
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // Null when the account has no quiet hours; the local fields then start from the defaults
    // below.
    val quiet = preferences.quietHours
    val enabled = remember { mutableStateOf(quiet != null) }
    // The defaults are minutes of the day. 1320 / 60 = 22 gives 22:00, and 420 / 60 = 7 gives
    // 07:00, a span that crosses midnight.
    val start = remember { mutableStateOf(quiet?.startMinute ?: 1320) }
    val end = remember { mutableStateOf(quiet?.endMinute ?: 420) }
    // All seven day indexes, 0 to 6, are on by default. A Set keeps each day once, however often
    // its chip is toggled.
    val days = remember { mutableStateOf(quiet?.days?.toSet() ?: (0..6).toSet()) }
    // The default is the device zone's ID, so the zone check below accepts it without any typing.
    val zone = remember { mutableStateOf(quiet?.timeZone ?: ZoneId.systemDefault().id) }
    // Which time the dialog edits: null means no dialog, true means the start and false means the
    // end.
    val picking = remember { mutableStateOf<Boolean?>(null) }
    // Set by every local edit, and required before Save is enabled.
    val dirty = remember { mutableStateOf(false) }

    // A new revision resets the fields to the saved hours unless they were edited here.
    val revision = preferences.revision
    // The remember calls above take their initial values only once, so this effect is the only way
    // later saved values reach the fields. When the saved hours are gone, only the switch is
    // turned off; the other fields keep their last values.
    LaunchedEffect(revision) {
        if (!dirty.value) {
            enabled.value = quiet != null
            quiet?.let {
                start.value = it.startMinute
                end.value = it.endMinute
                days.value = it.days.toSet()
                zone.value = it.timeZone
            }
        }
    }

    // Recomputed only when the zone text changes. A blank text, or an ID missing from ZoneId's
    // available set, makes it false.
    val zoneValid = remember(zone.value) {
        zone.value.isNotBlank() && zone.value in ZoneId.getAvailableZoneIds()
    }
    // A disabled schedule is always valid. An enabled one needs at least one day, a known zone and
    // a start that differs from the end; a start later than the end, such as 1320 to 420, is
    // accepted.
    val valid = !enabled.value || (days.value.isNotEmpty() && zoneValid && start.value != end.value)

    // Turning the switch changes only local state and marks it dirty; nothing is sent until Save
    // is pressed.
    SwitchRow(
        title = "Use scheduled quiet hours",
        checked = enabled.value,
        enabled = !choices.saving,
        onChange = { on ->
            enabled.value = on
            dirty.value = true
        },
    )
    if (enabled.value) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChiefText("From", style = ChiefType.small, color = colors.textSecondary)
            // Each time button opens MinutePicker by setting picking, and its label shows the
            // current value through minuteWords.
            ChiefButton(
                onClick = { picking.value = true },
                kind = ButtonKind.SECONDARY,
                fullWidth = true,
                modifier = Modifier.weight(1f),
            ) { ButtonText(minuteWords(start.value)) }
            ChiefText("until", style = ChiefType.small, color = colors.textSecondary)
            ChiefButton(
                onClick = { picking.value = false },
                kind = ButtonKind.SECONDARY,
                fullWidth = true,
                modifier = Modifier.weight(1f),
            ) { ButtonText(minuteWords(end.value)) }
        }
        // Day set: one chip per weekday, toggled by its index.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
        ) {
            // Indexes come from weekdays, so 0 is Monday and 6 is Sunday; tapping a chip adds or
            // removes that index.
            weekdays.forEachIndexed { day, name ->
                val on = day in days.value
                FilterChip(
                    selected = on,
                    onClick = {
                        days.value = if (on) days.value - day else days.value + day
                        dirty.value = true
                    },
                    label = { ChiefText(name, style = ChiefType.small, color = Chief.colors.text) },
                )
            }
        }
        // Each change is trimmed before it is stored, so leading and trailing spaces never reach
        // the zone check or the save.
        ChiefField(
            value = zone.value,
            onValueChange = { value ->
                zone.value = value.trim()
                dirty.value = true
            },
            label = "Time zone",
            modifier = Modifier.fillMaxWidth(),
        )
        // The hint names the device zone as an example of an ID that passes the check.
        if (!zoneValid) {
            ChiefText(
                "Use a time zone such as ${ZoneId.systemDefault().id}.",
                style = ChiefType.small,
                color = colors.danger,
            )
        }
    }
    // Enabled only for a valid schedule that has unsaved local edits while no save is running.
    ChiefButton(
        onClick = {
            val quietHours = if (enabled.value) {
                // The day set is sorted into a list, for example {4, 0, 2} becomes [0, 2, 4]; a
                // disabled schedule is sent as null instead.
                QuietHours(
                    days = days.value.sorted(),
                    startMinute = start.value,
                    endMinute = end.value,
                    timeZone = zone.value,
                )
            } else {
                null
            }
            scope.launch {
                // The save runs in this editor's own remembered scope, and the dirty state is
                // passed along with the values.
                saveQuietHours(choices, quietHours, dirty)
            }
        },
        kind = ButtonKind.SECONDARY,
        fullWidth = true,
        enabled = (!enabled.value || valid) && dirty.value && !choices.saving,
    ) { ButtonText("Save quiet hours") }

    // The dialog exists only while picking is set. Confirming writes the chosen field, marks it
    // dirty and closes the dialog; dismissing only closes it.
    picking.value?.let { isStart ->
        MinutePicker(
            title = if (isStart) "Quiet from" else "Quiet until",
            initialMinute = if (isStart) start.value else end.value,
            onDismiss = { picking.value = null },
            onPick = { minute ->
                if (isStart) start.value = minute else end.value = minute
                dirty.value = true
                picking.value = null
            },
        )
    }
}

/** The pause control: a menu of durations when live, a resume action when set. */
@Composable
internal fun PauseRow(
    choices: NotificationChoices,
    preferences: NotificationPreferences,
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    val menuOpen = remember { mutableStateOf(false) }
    // Checked against the current clock each time this row composes.
    val paused = preferences.paused(Instant.now())
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(Modifier.weight(1f)) {
            ChiefText("Pause notifications", style = ChiefType.ui, color = colors.text)
            if (paused) {
                // The end-time line needs both a running pause and a known end instant.
                preferences.pausedUntilInstant?.let { until ->
                    ChiefText(
                        "Paused until ${pausedWords(until)}",
                        style = ChiefType.small,
                        color = colors.textSecondary,
                    )
                }
            }
        }
        if (paused) {
            ChiefButton(
                onClick = { scope.launch { choices.resume() } },
                kind = ButtonKind.SECONDARY,
                enabled = !choices.saving,
            ) { ButtonText("Resume") }
        } else {
            Box {
                ChiefButton(
                    onClick = { menuOpen.value = true },
                    kind = ButtonKind.SECONDARY,
                    enabled = !choices.saving,
                ) { ButtonText("Pause…") }
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = { menuOpen.value = false },
                    modifier = Modifier.background(colors.surface),
                ) {
                    // Each option holds a function rather than an instant, so the end is counted
                    // from the tap. For 15 minutes is now plus 900 seconds, For 1 hour is now plus
                    // 3600, and Until tomorrow is left to NotificationPreferences.tomorrow in the
                    // device zone.
                    val options = listOf<Pair<String, () -> Instant>>(
                        "For 15 minutes" to { Instant.now().plusSeconds(15 * 60L) },
                        "For 1 hour" to { Instant.now().plusSeconds(60 * 60L) },
                        "Until tomorrow" to { NotificationPreferences.tomorrow(Instant.now(), ZoneId.systemDefault()) },
                    )
                    // The menu closes before the pause call is launched, so it never waits on the
                    // service.
                    options.forEach { (label, instant) ->
                        DropdownMenuItem(
                            text = { ChiefText(label, style = ChiefType.ui, color = colors.text) },
                            onClick = {
                                menuOpen.value = false
                                scope.launch { choices.pause(instant()) }
                            },
                        )
                    }
                }
            }
        }
    }
}

/** A minute-of-day picker inside a dialog. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MinutePicker(
    title: String,
    initialMinute: Int,
    onDismiss: () -> Unit,
    onPick: (Int) -> Unit,
) {
    // Callers pass a stored minute of the day, which must be between 0 and 1439.
    pre(initialMinute in 0 until 1440) { "a minute of a day" }
    val colors = Chief.colors
    val context = LocalContext.current
    // The minute is split into the picker's hour and minute; for example, 1320 gives 22 and 0. The
    // clock face follows the device's 24-hour setting.
    val state = rememberTimePickerState(
        initialHour = initialMinute / 60,
        initialMinute = initialMinute % 60,
        is24Hour = DateFormat.is24HourFormat(context),
    )
    // Done joins the picker back into one minute, for example 7:30 gives 7 * 60 + 30 = 450, and
    // hands it to onPick. Cancel and a tap outside call onDismiss with no value.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val minute = state.hour * 60 + state.minute
                    post(minute in 0 until 1440) { "a minute of a day" }
                    onPick(minute)
                },
            ) { ChiefText("Done", style = ChiefType.ui, color = colors.accentText) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                ChiefText("Cancel", style = ChiefType.ui, color = colors.textSecondary)
            }
        },
        title = { ChiefText(title, style = ChiefType.subheading, color = colors.text, modifier = Modifier.semantics { heading() }) },
        text = {
            TimePicker(
                state = state,
                colors = TimePickerDefaults.colors(
                    clockDialColor = colors.subtle,
                    selectorColor = colors.accent,
                    periodSelectorSelectedContainerColor = colors.accentSoft,
                    timeSelectorSelectedContainerColor = colors.accentSoft,
                    timeSelectorUnselectedContainerColor = colors.subtle,
                ),
            )
        },
        containerColor = colors.surface,
    )
}

/** When a pause ends, in the owner's locale. */
internal fun pausedWords(instant: Instant): String =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withZone(ZoneId.systemDefault())
        .format(instant)

/** A minute of a day in the owner's clock. */
internal fun minuteWords(minute: Int): String {
    pre(minute in 0 until 1440) { "a minute of a day" }
    // Formats with the default locale's short time style. For example, 420 becomes seven o'clock,
    // written the way that locale writes it.
    return LocalTime.of(minute / 60, minute % 60)
        .format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
}

/** The delivered kinds, with the edge to Android's own per-channel controls. */
@Composable
internal fun KindsRow() {
    // Takes its own permission handle, which it uses only for openSettings.
    val permission = rememberNotificationPermission()
    Caption(
        "Android sorts Chief's notifications into Messages, Questions for you and " +
            "Agent updates. Choose how each one alerts in Android's settings.",
    )
    ChiefButton(
        onClick = { permission.openSettings() },
        kind = ButtonKind.SECONDARY,
        fullWidth = true,
    ) { ButtonText("Open notification settings") }
}

/** A hairline between groups of settings. */
@Composable
internal fun Rule() {
    Box(
        Modifier
            .padding(vertical = Tokens.Space.S1)
            .fillMaxWidth()
            .height(Tokens.Border.hairline)
            .background(Chief.colors.line),
    )
}

/** Small secondary text under a setting. */
@Composable
internal fun Caption(text: String) {
    // The precondition rejects an empty caption instead of drawing a blank line.
    pre(text.isNotEmpty()) { "a caption has words" }
    ChiefText(text, style = ChiefType.small, color = Chief.colors.textSecondary)
}

/** A toggle row: the title and a switch on the accent. */
@Composable
internal fun SwitchRow(
    title: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    pre(title.isNotEmpty()) { "a switch has a title" }
    val colors = Chief.colors
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The title takes all the free width, which pushes the switch to the end of the row.
        ChiefText(title, style = ChiefType.ui, color = colors.text, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = colors.onAccent,
                checkedTrackColor = colors.accent,
            ),
        )
    }
}

/**
 * A labelled choice: the row shows the chosen wording and opens a menu of
 * all options; picking a different one reports it.
 */
@Composable
internal fun Choice(
    label: String,
    options: List<Pair<String, String>>,
    value: String,
    enabled: Boolean,
    onPick: (String) -> Unit,
) {
    // The value must equal the first element of some option, because the lookup below uses first,
    // and first throws when nothing matches.
    pre(label.isNotEmpty() && options.isNotEmpty() && options.any { it.first == value }) {
        "a choice shows one of its options"
    }
    val colors = Chief.colors
    val open = remember { mutableStateOf(false) }
    // The wording for the stored value; for example, "away" in mobileWords gives "When away from
    // desktop".
    val current = options.first { it.first == value }.second
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = Tokens.Size.target)
                .clickable(enabled = enabled, role = Role.DropdownList) { open.value = true }
                // The chosen value as the row's own speech: the caret a
                // sighted person sees is not how a reader learns what is
                // installed.
                .semantics { stateDescription = current },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S3),
        ) {
            ChiefText(label, style = ChiefType.ui, color = colors.text, modifier = Modifier.weight(1f))
            ChiefText(current, style = ChiefType.ui, color = colors.accentText)
            ChiefIconView(ChiefIcon.CHEVRON, colors.textMuted, Tokens.Size.iconSmall)
        }
        DropdownMenu(
            expanded = open.value,
            onDismissRequest = { open.value = false },
            modifier = Modifier.background(colors.surface),
        ) {
            // Each item shows its wording and, if it is the current value, the accent colour and a
            // check. Choosing the current value only closes the menu.
            options.forEach { (option, wording) ->
                DropdownMenuItem(
                    text = {
                        ChiefText(
                            wording,
                            style = ChiefType.ui,
                            color = if (option == value) colors.accentText else colors.text,
                        )
                    },
                    onClick = {
                        open.value = false
                        if (option != value) onPick(option)
                    },
                    trailingIcon = if (option == value) {
                        { ChiefIconView(ChiefIcon.CHECK, colors.accent, Tokens.Size.iconSmall) }
                    } else {
                        null
                    },
                )
            }
        }
    }
}

/** The account-wide notification ladder, plainly. */
val notifyWords = listOf(
    "messages" to "Messages and mentions",
    "all" to "All activity",
    "off" to "Nothing",
)

/** The reachability gate, plainly. */
val mobileWords = listOf(
    "always" to "Always",
    "away" to "When away from desktop",
    "off" to "Off",
)

/** Weekday names, Monday first; their indexes are what persist. */
val weekdays = listOf(
    "Monday",
    "Tuesday",
    "Wednesday",
    "Thursday",
    "Friday",
    "Saturday",
    "Sunday",
)
