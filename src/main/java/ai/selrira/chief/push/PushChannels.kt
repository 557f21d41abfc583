package ai.selrira.chief.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log

/** The Android channels a notification posts to, one per kind. */
object PushChannels {

    private const val TAG = "ChiefPush"

    /** Channel ids of an earlier arrangement, deleted once every current channel exists. */
    private val retired = listOf("chief-sound-v1", "chief-quiet-v1")

    /**
     * Makes sure every kind has its channel for [sound], carrying the settings of the earlier
     * channel across, and returns [kind]'s channel id.
     */
    fun ensure(context: Context, kind: PushKind, sound: Boolean): String {
        val notifications = context.getSystemService(NotificationManager::class.java)
        val id = kind.channel(sound)
        // Only this kind's channel is checked, so once it exists no channel is created or deleted
        // on later calls.
        if (notifications.getNotificationChannel(id) != null) return id

        // The earlier channel for the same sound setting, whose settings the new channels take over.
        val inherit = notifications.getNotificationChannel(
            if (sound) "chief-alert-sound-v2" else "chief-alert-quiet-v2",
        )

        for (k in PushKind.entries) {
            val channelId = k.channel(sound)
            if (notifications.getNotificationChannel(channelId) == null) {
                notifications.createNotificationChannel(made(k, sound, inherit))
            }
        }

        // Channels are re-read rather than assumed, so the earlier channel is deleted only once
        // every new one exists and its settings have been copied.
        val created = PushKind.entries.all {
            notifications.getNotificationChannel(it.channel(sound)) != null
        }
        if (created) {
            // Every channel exists, so the earlier ones are no longer needed.
            if (inherit != null) notifications.deleteNotificationChannel(inherit.id)
            for (old in retired) notifications.deleteNotificationChannel(old)
        } else Log.w(TAG, "Android did not make every notification channel; the earlier one is kept.")
        return id
    }

    /**
     * A new channel for [kind], carrying over the settings of [inherit] when there is one.
     * An inherited importance is kept only below high; otherwise the channel is high.
     */
    fun made(
        kind: PushKind,
        sound: Boolean,
        inherit: NotificationChannel?,
    ): NotificationChannel {
        // Importances 0 to 3 (none, min, low, default) carry over; anything else, unspecified
        // included, becomes high.
        val importance = inherit?.importance?.takeIf { it in 0..3 } ?: NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(kind.channel(sound), kind.name(sound), importance)
        channel.description = kind.about
        when {
            // Without an earlier channel, a quiet channel gets no sound.
            inherit == null -> if (!sound) channel.setSound(null, null)
            else -> {
                // These settings are copied before the channel is created, because Android then
                // keeps them as the user sets them.
                channel.setSound(inherit.sound, inherit.audioAttributes)
                channel.enableVibration(inherit.shouldVibrate())
                inherit.vibrationPattern?.let(channel::setVibrationPattern)
                channel.enableLights(inherit.shouldShowLights())
                channel.lightColor = inherit.lightColor
                channel.lockscreenVisibility = inherit.lockscreenVisibility
                channel.setShowBadge(inherit.canShowBadge())
                channel.setBypassDnd(inherit.canBypassDnd())
            }
        }
        return channel
    }
}
