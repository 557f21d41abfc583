/*
 * Tracks whether this app may post notifications and asks for it. rememberNotificationPermission
 * reads the current access through NotificationAccessReader, using an "asked" flag kept in the
 * "chief.app" preferences, and builds a NotificationPermission that either launches the system
 * dialog or opens settings. Access is read again on each resume and after each dialog result, and
 * ChiefPush.reconcile follows every such read. ChatNotificationsOffer shows an offer built on this
 * until access is allowed or the offer is dismissed, and it persists the dismissal.
 * notificationAuthorization reports the same state as a status string.
 */
package ai.selrira.chief.app

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import ai.selrira.chief.contract.post
import ai.selrira.chief.guard.rememberLauncherForActivityResult
import ai.selrira.chief.push.ChiefPush
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.LifecycleResumeEffect

/**
 * What the notifications section draws from. [access] is where notification access stands;
 * [asking] marks a system dialog in flight.
 *
 * [request] opens the system's notification settings when access is denied, and otherwise
 * runs [ask].
 */
class NotificationPermission(
    val access: NotificationAccess,
    val asking: Boolean,
    private val ask: () -> Unit,
    private val settings: () -> Unit,
) {
    /**
     * DENIED opens settings, because the system dialog can no longer be shown. NOT_ASKED runs ask.
     */
    fun request() = (if (access == NotificationAccess.DENIED) settings else ask)()
    fun openSettings() = settings()
}

private val notificationPermissionLaterButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Later")
}

/**
 * Tracks the notification permission and requests it, through the system dialog on
 * Android 13 and later and through the settings screen before that.
 */
@Composable
fun rememberNotificationPermission(): NotificationPermission {
    val context = LocalContext.current
    val store = remember(context) { context.getSharedPreferences("chief.app", Context.MODE_PRIVATE) }
    // Read once when first composed. After that it changes only through the resume effect and the
    // dialog result.
    var access by remember {
        mutableStateOf(
            NotificationAccessReader.read(context, store.getBoolean("chief.notifications.asked", false))
        )
    }
    var asking by remember { mutableStateOf(false) }

    // The result re-reads access with askedBefore true, since the flag was stored just before
    // launch. The postcondition requires that a grant leaves access ALLOWED.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            asking = false
            access = NotificationAccessReader.read(context, true)
            ChiefPush.reconcile(context)
            post(!granted || access == NotificationAccess.ALLOWED) {
                "a granted permission lets notifications show"
            }
        }
    )

    // Re-reads the access on every resume, e.g. after returning from the settings screen.
    LifecycleResumeEffect(context) {
        // Catches changes made in system settings while the app was away.
        access = NotificationAccessReader.read(context, store.getBoolean("chief.notifications.asked", false))
        ChiefPush.reconcile(context)
        onPauseOrDispose {}
    }

    return NotificationPermission(
        access,
        asking,
        {
            // On Android 13 and later with a dialog already in flight, neither branch matches, so
            // a second tap does nothing.
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !asking -> {
                    // Stored before the dialog opens. A later false rationale then reads as DENIED
                    // rather than NOT_ASKED.
                    store.edit().putBoolean("chief.notifications.asked", true).apply()
                    asking = true
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                // Below Android 13 there is no runtime permission, so asking means opening
                // settings.
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ->
                    NotificationAccessReader.openSettings(context)
            }
        },
        { NotificationAccessReader.openSettings(context) }
    )
}

/** Offers to turn on notifications until they are allowed or the offer is dismissed. */
@Composable
fun ChatNotificationsOffer(visible: Boolean) {
    // A hidden offer returns before it reads or remembers anything.
    if (!visible) return
    val context = LocalContext.current
    val store = remember(context) { context.getSharedPreferences("chief.app", Context.MODE_PRIVATE) }
    var dismissed by remember(store) {
        mutableStateOf(store.getBoolean("chief.notifications.offer.dismissed", false))
    }
    // A dismissal stored on an earlier launch keeps the offer hidden from the start.
    if (dismissed) return

    // The permission is only tracked while the offer can still show.
    val permission = rememberNotificationPermission()
    if (permission.access == NotificationAccess.ALLOWED) return
    val denied = permission.access == NotificationAccess.DENIED

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.S4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.S1),
        horizontalAlignment = Alignment.Start
    ) {
        ChiefText(
            text = if (denied) {
                "Notifications are off on this device."
            } else {
                "Get notified when someone replies or Chief needs your approval."
            },
            style = ChiefType.small,
            color = Chief.colors.textSecondary
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
            verticalAlignment = Alignment.Top
        ) {
            // Disabled while the system dialog is open, to match the in-flight guard in ask.
            ChiefButton(
                { permission.request() },
                ButtonKind.SECONDARY,
                true,
                enabled = !permission.asking
            ) {
                ButtonText(if (denied) "Open Settings" else "Turn on notifications")
            }
            ChiefButton(
                {
                    // Saved before hiding, so the offer stays dismissed across launches.
                    store.edit().putBoolean("chief.notifications.offer.dismissed", true).apply()
                    dismissed = true
                },
                ButtonKind.QUIET,
                true
            ) { ButtonText("Not now") }
        }
    }
}

/** Maps the device's notification state to an authorization status string. */
fun notificationAuthorization(context: Context): String = when {
    NotificationManagerCompat.from(context).areNotificationsEnabled() -> "authorized"
    // Unlike NotificationAccessReader, this checks no rationale. On Android 13 or later with
    // notifications off and the flag unset it gives "not_determined". Below 13, notifications that
    // are off always give "denied".
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        !context.getSharedPreferences("chief.app", Context.MODE_PRIVATE)
            .getBoolean("chief.notifications.asked", false) -> "not_determined"
    else -> "denied"
}
