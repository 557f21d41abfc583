package ai.selrira.chief.places.chat

import android.content.Context
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** One recording's scratch file, kept in the app's cache until it is attached or given up. */
class KeptRecording(val audio: File)

/**
 * The voice recordings of the whole app: the one being captured, where their scratch files live,
 * and the scope that finishes them after the composer that started them is gone.
 */
object VoiceRecordings {
    /** The recording capturing now; at most one. */
    internal var active: ChatVoiceRecording? = null

    /** Finishing outlives the screen that started it. */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private fun folder(context: Context): File = File(context.cacheDir, "voice-recordings")

    /** A new scratch file for [account]'s recording into the draft [draft]. */
    @Throws(IOException::class)
    fun begin(context: Context, account: String, draft: String): KeptRecording {
        val owner = MessageDigest.getInstance("SHA-256").digest("$account\n$draft".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val dir = File(folder(context), owner)
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("No room for a recording")
        val file = File(dir, UUID.randomUUID().toString() + ".m4a")
        if (!file.createNewFile()) throw IOException("The recording could not be created")
        return KeptRecording(file)
    }

    /** The recording's own length in milliseconds; null when it can't be read. */
    fun duration(file: File): Int? {
        val reader = MediaMetadataRetriever()
        return try {
            reader.setDataSource(file.absolutePath)
            reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull()?.takeIf { it > 0 }
        } catch (_: RuntimeException) {
            null
        } finally {
            try { reader.release() } catch (_: IOException) {}
        }
    }

    /** Removes a scratch file; false when it is still on disk. */
    fun done(kept: KeptRecording): Boolean = !kept.audio.exists() || kept.audio.delete()

    /** Finishes the recording capturing now, keeping it for the composer. */
    fun finishActive() {
        active?.finish(submitNow = false)
    }

    /** At start: scratch files of recordings that never finished are removed. */
    fun recoverAll(context: Context) {
        if (active != null) return
        folder(context).listFiles()?.forEach { dir ->
            dir.listFiles()?.forEach { it.delete() }
            dir.delete()
        }
    }
}
