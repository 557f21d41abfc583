package ai.selrira.chief.push

import ai.selrira.chief.R
import ai.selrira.chief.client.ChiefHttp
import ai.selrira.chief.client.ChiefServer
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.LocusIdCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Request

/** Conversation notifications and the long-lived shortcuts they point at. */
object PushConversation {

    private const val TAG = "ChiefPush"

    /** The extras key a message's id is kept under. */
    private const val MESSAGE_ID = "ai.selrira.chief.push.MESSAGE_ID"

    /** The biggest a conversation's photo arrives, in bytes. */
    private const val FACE_CEILING = 1024 * 1024

    /** The side of the square a profile photo shows as. */
    private const val FACE_SIDE = 256

    /**
     * A profile photo of at most a megabyte from [path] on exactly this [origin], or nothing.
     *
     * It sends no credentials, follows no redirects and skips [ChiefHttp]'s cache.
     */
    fun face(origin: String, path: String): Bitmap? {
        val base = ChiefServer.parse(origin) ?: return null
        // The parsed origin must equal the given string exactly, so a trailing slash or a path in
        // origin means no photo.
        if (base.origin != origin) return null
        val plain = ChiefHttp.shared.newBuilder()
            .cache(null)
            .callTimeout(3, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        val request = Request.Builder().url(base.url(path)).header("Accept", "image/jpeg").build()
        return try {
            plain.newCall(request).execute().use { response ->
                val body = response.body
                val type = response.header("Content-Type")?.lowercase(Locale.ROOT).orEmpty()
                if (response.code != 200 || body == null || !type.startsWith("image/")) return null
                // An unknown length (-1) passes this check and is left to the byte count below.
                if (body.contentLength() > FACE_CEILING) return null
                // Asking for one byte past the ceiling tells whether the body is bigger than allowed,
                // whatever length the server announced.
                val source = body.source()
                // A true result means at least 1,048,577 bytes are buffered, one past the ceiling.
                if (source.request(FACE_CEILING + 1L)) return null
                circle(source.buffer.readByteArray())
            }
        } catch (e: IOException) {
            // A failed or timed-out fetch leaves the notification without a photo instead of
            // failing it.
            null
        }
    }

    /** The photo, scaled to at most [FACE_SIDE] and clipped to a circle. */
    fun circle(bytes: ByteArray): Bitmap? {
        val bounds =
            BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // The bounds pass reads only the header, so oversized images are refused before any pixels
        // are decoded.
        if (bounds.outWidth > 4096 || bounds.outHeight > 4096) return null
        var sample = 1
        // Doubling stops before the shorter side would drop under FACE_SIDE: for 1000x800, 800/2 =
        // 400 keeps going and 800/4 = 200 stops, so sample is 2.
        while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= FACE_SIDE) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
        val edge = minOf(decoded.width, decoded.height)
        // A 400-pixel edge becomes 256; a 100-pixel photo stays 100 and is never enlarged.
        val side = minOf(edge, FACE_SIDE)
        val out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint)
        // The circle must be drawn first: SRC_IN then keeps the photo only where the circle is
        // opaque.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // This crops the centre square: for 500x400, edge is 400 and fromX is 50.
        val fromX = (decoded.width - edge) / 2
        val fromY = (decoded.height - edge) / 2
        canvas.drawBitmap(
            decoded,
            Rect(fromX, fromY, fromX + edge, fromY + edge),
            Rect(0, 0, side, side),
            paint,
        )
        // The photo has been drawn into out, so the decoded bitmap is no longer needed.
        decoded.recycle()
        check(ContractKind.POSTCONDITION, out.width == out.height && out.width > 0) { "a square holding a circle" }
        return out
    }

    /**
     * Gives [builder] the conversation's shape: the sender as a [Person], up to [kept] earlier
     * messages from [previous], the new message, and the long-lived shortcut of the conversation.
     *
     * Returns null when Android refuses the shortcut.
     */
    fun style(
        context: Context,
        builder: NotificationCompat.Builder,
        sender: PushSender,
        avatar: Bitmap?,
        body: String,
        launch: Intent,
        previous: Notification?,
        messageId: String?,
        kept: Int,
    ): NotificationCompat.Builder? {
        pre(avatar == null || sender.isPerson) { "only a person has a profile photo" }
        pre(launch.action != null) { "a shortcut's intent has an action" }
        pre(kept in 0..24) { "at most the messages Android keeps" }
        val icon = avatar?.let(IconCompat::createWithBitmap)
        val person = Person.Builder()
            .setKey(sender.id)
            .setName(sender.name)
            .setIcon(icon)
            .setImportant(sender.isPerson)
            .setBot(!sender.isPerson)
            .build()

        // forget and forgetAll find shortcuts by this prefix; they must change with it.
        val shortcutId = "chief-conversation-${sender.conversationId}"
        // A group without a title falls back to the sender's name.
        val label = (if (sender.group) sender.title else null) ?: sender.name
        var abandoned = false
        val shortcut = ShortcutInfoCompat.Builder(context, shortcutId)
            .setShortLabel(label)
            .setLongLabel(label)
            .setLongLived(true)
            .setPerson(person)
            .setIcon(icon ?: IconCompat.createWithResource(context, R.mipmap.ic_launcher))
            .setLocusId(LocusIdCompat(shortcutId))
            .setIntent(launch)
            .build()
        try {
            ShortcutManagerCompat.pushDynamicShortcut(context, shortcut)
        } catch (e: IllegalStateException) {
            Log.w(TAG, "A conversation shortcut was refused (${e.javaClass.simpleName}).")
            abandoned = true
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "A conversation shortcut was refused (${e.javaClass.simpleName}).")
            abandoned = true
        }
        // Without the shortcut nothing is styled, since the builder would point at a shortcut id
        // that does not exist.
        if (abandoned) return null

        val style = NotificationCompat.MessagingStyle(Person.Builder().setName("You").build())
            .setGroupConversation(sender.group)
            .setConversationTitle(if (sender.group) sender.title else null)
        // A null previous gives no history, and a kept of 0 shows only the new message.
        val shown = previous
            ?.let(NotificationCompat.MessagingStyle::extractMessagingStyleFromNotification)
            ?.messages
            .orEmpty()
            .takeLast(kept)
        val message = NotificationCompat.MessagingStyle.Message(body, System.currentTimeMillis(), person)
            .apply {
                if (messageId != null) extras.putString(MESSAGE_ID, messageId)
            }
        for (earlier in shown) style.addMessage(earlier)
        // A message whose id is already in the history is not added a second time.
        val alreadySaid = messageId != null &&
            shown.any { it.extras.getString(MESSAGE_ID) == messageId }
        // With a null messageId the message is always added.
        if (!alreadySaid) style.addMessage(message)
        post(style.messages.size in 1..(kept + 1)) { "the new message under at most `kept` earlier ones" }

        return builder
            .setStyle(style)
            .setShortcutId(shortcutId)
            .setLocusId(LocusIdCompat(shortcutId))
            .addPerson(person)
    }

    /** Removes the shortcuts of the conversations named [conversations]. */
    fun forget(context: Context, conversations: Collection<String>) {
        val ids = conversations
            .filter { it.isNotEmpty() && it.length <= 64 }
            .map { "chief-conversation-${it.lowercase(Locale.ROOT)}" }
        if (ids.isNotEmpty()) remove(context, ids)
    }

    /** Removes every conversation shortcut this app still holds. */
    fun forgetAll(context: Context) {
        val known = try {
            // Dynamic and cached shortcuts alike.
            (ShortcutManagerCompat.getDynamicShortcuts(context) +
                ShortcutManagerCompat.getShortcuts(context, ShortcutManagerCompat.FLAG_MATCH_CACHED))
                .map { it.id }
                .filter { it.startsWith("chief-conversation-") }
                .distinct()
        } catch (e: IllegalStateException) {
            Log.w(TAG, "Conversation shortcuts could not be listed (${e.javaClass.simpleName}).")
            return
        }
        remove(context, known)
    }

    /** Removes each id from both the dynamic and the long-lived shortcuts. */
    fun remove(context: Context, ids: List<String>) {
        if (ids.isEmpty()) return
        try {
            // If this call throws, the long-lived removal below is skipped as well.
            ShortcutManagerCompat.removeDynamicShortcuts(context, ids)
            // A long-lived shortcut removed from the dynamic list can remain cached, so it is
            // removed here too.
            ShortcutManagerCompat.removeLongLivedShortcuts(context, ids)
        } catch (e: IllegalStateException) {
            Log.w(TAG, "Conversation shortcuts could not be removed (${e.javaClass.simpleName}).")
        }
    }

}
