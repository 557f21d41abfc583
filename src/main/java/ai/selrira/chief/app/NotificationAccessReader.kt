package ai.selrira.chief.app

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

/**
 * Reads where notification access stands, from the system itself.
 *
 * Notifications enabled means allowed. Below Android 13 there is no runtime permission to ask for,
 * so disabled means denied. From 13 on, the hosting Activity's permission rationale tells an
 * askable permission apart from a refused one.
 */
internal object NotificationAccessReader {
    /**
     * Enabled notifications always read ALLOWED, whatever askedBefore says.
     */
    fun read(context: Context, askedBefore: Boolean): NotificationAccess {
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return NotificationAccess.ALLOWED
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return NotificationAccess.DENIED
        // With no Activity in the chain the rationale reads false, so the answer rests on
        // askedBefore alone.
        val rationale = activity(context)
            ?.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) == true
        // A false rationale means either never asked or permanently denied; only the asked-before
        // flag tells the two apart.
        return if (rationale || !askedBefore) NotificationAccess.NOT_ASKED
        else NotificationAccess.DENIED
    }

    /**
     * Opens the system's notification settings for this app, falling back to the app-info page
     * when the first cannot be opened.
     */
    fun openSettings(context: Context) {
        val launches = listOf(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ),
        )
        // The app-info page is tried only when the notification settings page has no handler.
        for (intent in launches) {
            // A launch from outside an Activity needs the new-task flag.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
                // Stop at the first page that opens, so at most one settings screen is launched.
                break
            } catch (_: ActivityNotFoundException) {
                // Try the next page; a device with neither does nothing.
            }
        }
    }

    /** Walk the ContextWrapper chain to the hosting Activity, or null when there is none. */
    fun activity(context: Context): Activity? {
        var current = context
        while (current !is Activity) {
            // A context that is neither an Activity nor a wrapper, such as the application
            // context, ends the walk with null.
            current = (current as? ContextWrapper)?.baseContext ?: return null
        }
        return current
    }

}
