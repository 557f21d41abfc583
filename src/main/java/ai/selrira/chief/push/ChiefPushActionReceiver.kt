/*
 * Turns a press on a push notification's action button into a background action, then removes the
 * push or posts a silent local follow-up that reports the outcome. received reads and bounds the
 * action id, tag, data and any typed reply, and has PushActions turn them into an answer. It
 * refuses with a follow-up when the push belongs to another sign-in or the device is locked.
 * Otherwise it runs the answer on the shared work scope under goAsync, with a nine-second limit.
 * say posts every follow-up, and opening supplies its tap intent when the push names an owner,
 * session, server and target.
 */
package ai.selrira.chief.push

import ai.selrira.chief.ChiefApplication
import ai.selrira.chief.R
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import java.util.LinkedHashMap
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Handles the action buttons of a push notification: the chosen answer is
 * performed in the background, and the notification is either removed or
 * replaced by a local one that says what happened.
 */
class ChiefPushActionReceiver : BroadcastReceiver() {

    /**
     * Any throw from received, including the cast of the application context, reaches the catch
     * below; nothing runs when app.begin() returns false.
     */
    override fun onReceive(context: Context, intent: Intent) {
        try {
            val app = context.applicationContext as ChiefApplication
            if (app.begin()) {
                received(context, intent)
            }
        } catch (supervised: Throwable) {
            // Only failures the boundary accepts are swallowed.
            if (!Boundary.contains(supervised)) throw supervised
        }
    }

    fun received(onContext: Context, onIntent: Intent) {
        // Returns silently when the action id is missing or outside 1 to 64 characters, or the tag
        // is outside 1 to 300, so an empty action id posts nothing at all.
        val handle = onIntent.getStringExtra("ai.selrira.chief.push.ACTION_ID")
            ?.takeIf { it.length in 1..64 } ?: return
        val tag = onIntent.getStringExtra("ai.selrira.chief.push.TAG")
            ?.takeIf { it.length in 1..300 } ?: return
        // Goes through the companion's bounds; a bundle with 33 entries arrives here as an empty
        // map.
        val data = data(onIntent.getBundleExtra("ai.selrira.chief.push.DATA"))
        // Null when the intent carries no remote input results or no text under this key, and
        // PushActions.answer then gets a null reply.
        val reply = RemoteInput.getResultsFromIntent(onIntent)
            ?.getCharSequence("ai.selrira.chief.push.REPLY_TEXT")?.toString()
        val answer = PushActions.answer(handle, data, reply)
        // An answer that only opens the app is left to the notification's own tap.
        if (answer is PushAnswer.Open) return
        // PushActions.text reads the title with a limit of 512; when it yields null, the
        // follow-up's sub text is "Chief".
        val title = PushActions.text(data, "title", 512) ?: "Chief"
        // A push that isn't bound to the current sign-in is not answered here.
        if (!ChiefPush.bound(onContext, onIntent)) {
            // This only picks the wording; in both cases the answer is not performed.
            val whose = if (ChiefPush.forAccountHere(onContext, onIntent)) {
                "an earlier sign-in"
            } else {
                "another Chief account"
            }
            say(
                onContext, PushActions.failureTitle(answer),
                "That notification is for $whose. Open Chief to see it.", title, null,
            )
            return
        }
        // Computed before the lock check so every follow-up below shares one tap intent; when it
        // is null, the messages tell the user to open Chief instead.
        val fallback = opening(onContext, onIntent, data)
        // Actions are only performed while the device is unlocked.
        val keyguard = onContext.getSystemService(KeyguardManager::class.java)
        // A missing KeyguardManager counts as locked, so the action falls through to the unlock
        // message.
        if (keyguard != null && !keyguard.isDeviceLocked) {
            val session = (onContext.applicationContext as ChiefApplication).session
            // The broadcast is kept alive until the background work finishes.
            val pending = goAsync()
            work.launch {
                try {
                    // Work still running after 9000 ms is cancelled and yields null, so the true
                    // marks completion and the elvis turns a timeout into false.
                    val done = withTimeoutOrNull(9000L) {
                        PushActions.perform(answer, session.places)
                        true
                    } ?: false
                    if (done) {
                        // Removes the notification posted under the push's tag with id 0.
                        NotificationManagerCompat.from(onContext).cancel(tag, 0)
                    } else {
                        say(
                            onContext, PushActions.uncertainTitle(answer),
                            "Chief didn't answer in time." +
                                if (fallback != null) " Tap to open it and check." else " Open Chief to check.",
                            title, fallback,
                        )
                    }
                } catch (failed: ChiefError) {
                    // Logged by code and status alone.
                    Log.i(
                        "ChiefPush",
                        "A notification's button was refused: ${failed.code.raw}, status " +
                            "${failed.status?.toString() ?: "none"}.",
                    )
                    // A null refusal needs no message, so the push is removed just as on success.
                    val refusal = PushActions.refusal(answer, failed.code, fallback != null)
                    if (refusal == null) {
                        NotificationManagerCompat.from(onContext).cancel(tag, 0)
                    } else {
                        say(onContext, refusal.title, refusal.body, title, fallback)
                    }
                } catch (escaped: Throwable) {
                    // Posting the failure message is guarded, so a failure inside say cannot
                    // replace the original error, which is rethrown to the scope afterwards.
                    try {
                        say(
                            onContext, PushActions.brokenTitle(answer),
                            "Something went wrong." +
                                if (fallback != null) " Tap to open it and check." else " Open Chief to check.",
                            title, fallback,
                        )
                    } catch (guarded: Throwable) {
                        if (!Boundary.contains(guarded)) throw guarded
                    }
                    throw escaped
                } finally {
                    // Runs on every path, including the rethrow, so the broadcast kept open by
                    // goAsync is always released.
                    pending.finish()
                }
            }
        } else {
            say(
                onContext, PushActions.failureTitle(answer),
                "Unlock your phone, then try it again.", title,
                fallback,
            )
        }
    }

    /**
     * The intent that a tap on a follow-up notification opens, or null when the
     * push doesn't say where it belongs.
     */
    fun opening(onContext: Context, onIntent: Intent, data: Map<String, String>): Intent? {
        // Any one of the owner, session or server extras missing, or no target from
        // ChiefPush.opening, leaves the follow-up without a tap action.
        val app = onIntent.getStringExtra("ai.selrira.chief.push.OWNER") ?: return null
        val session = onIntent.getStringExtra("ai.selrira.chief.push.SESSION") ?: return null
        val server = onIntent.getStringExtra("ai.selrira.chief.push.SERVER") ?: return null
        val target = ChiefPush.opening(data, app) ?: return null
        return ChiefPush.tapIntent(
            onContext, target, app, session, server,
        )
    }

    fun say(onContext: Context, local: String, localBody: String, title: String, back: Intent?) {
        // Each of the three texts must be non-empty; pre rejects the call otherwise.
        pre(local.isNotEmpty() && localBody.isNotEmpty() && title.isNotEmpty()) {
            "a notification says something, about something"
        }
        val manager = onContext.getSystemService(NotificationManager::class.java)
        // This channel never makes a sound.
        val channel = NotificationChannel(
            "chief-alert-quiet-v2", "Chief silent alerts", NotificationManager.IMPORTANCE_HIGH,
        )
        channel.setSound(null, null)
        // Calling this on every post is harmless: Android keeps an existing channel's importance
        // and sound and only updates its name.
        manager.createNotificationChannel(channel)
        // A random tag per follow-up keeps each one separate, so a new message never replaces an
        // earlier one, even though the id is always 0.
        val notificationTag = "chief-local-${UUID.randomUUID()}"
        val notification = NotificationCompat.Builder(onContext, channel.id)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(local)
            .setContentText(localBody)
            .setSubText(title)
            .setStyle(NotificationCompat.BigTextStyle().bigText(localBody))
            .setAutoCancel(true)
            // Contents are hidden on a secure lock screen.
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        if (back != null) {
            // Deriving the request code from the tag keeps follow-ups' pending intents apart, so
            // FLAG_UPDATE_CURRENT does not rewrite the extras of another follow-up's tap.
            val pending = PendingIntent.getActivity(
                onContext, notificationTag.hashCode(),
                back, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            notification.setContentIntent(pending)
        }
        try {
            NotificationManagerCompat.from(onContext)
                .notify(
                    notificationTag, 0,
                    notification.build(),
                )
        } catch (_: SecurityException) {
            // The notification permission can be revoked at any time.
            Log.w("ChiefPush", "Notification permission changed before display.")
        }
    }

    /**
     * work outlives each receiver instance and is shared by all broadcasts; its SupervisorJob
     * keeps one failed action from cancelling the others.
     */
    companion object {
        /** Supervised IO scope for the background work of notification actions. */
        @JvmField
        val work = CoroutineScope(
            SupervisorJob() + Dispatchers.IO + Boundary.quietWork,
        )

        // The push's string data, bounded in entry count and sizes.
        fun data(bundle: Bundle?): Map<String, String> {
            // Over 32 entries discards the whole bundle rather than keeping the first 32.
            if (bundle == null || bundle.size() > 32) return emptyMap()
            // Keeps the bundle's key iteration order.
            val out = LinkedHashMap<String, String>()
            for (name in bundle.keySet()) {
                // Values that are not strings read as null here and are skipped.
                val value = bundle.getString(name) ?: continue
                // Oversized entries are dropped one by one: a 5000-character value loses only its
                // own entry.
                if (name.length > 128 || value.length > 4096) continue
                out[name] = value
            }
            return out
        }
    }

}
