/*
 * Plays one video file through a MediaPlayer onto Compose-drawn surfaces, exposing playing,
 * position, duration, aspect and a problem message as observable state. play() records the wish to
 * play and creates and asynchronously prepares a decoder the first time. The decoder actually
 * starts only once it is prepared, a surface has been shown and audio focus is granted. A
 * companion slot lets one player pause another before starting. Audio focus is abandoned on pause,
 * completion and close. Unreadable files call undecodable, while other failures set problem; each
 * state change ends with checkInvariant.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.view.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException

internal class ChatVideoPlayer(context: Context, private val source: File, private val undecodable: () -> Unit) {
  private var media: MediaPlayer? = null
  private var ready = false
  /**
   * The intent to play, kept so that a decoder finishing preparation later, or a surface arriving
   * later, can still start playback; pause, completion, close and losing the last surface clear
   * it.
   */
  private var wanted = false
  /**
   * Kept in arrival order without duplicates; the last entry is the surface the decoder draws on.
   */
  private val surfaces = mutableListOf<Surface>()

  var playing by mutableStateOf(false)
    private set

  var positionMs by mutableIntStateOf(0)
    private set

  var durationMs by mutableIntStateOf(0)
    private set

  /**
   * Stays 16:9 until a prepared decoder reports nonzero video dimensions.
   */
  var aspect by mutableStateOf(16f / 9f)
    private set

  var problem by mutableStateOf<String?>(null)
    private set

  private val audio = context.getSystemService(AudioManager::class.java)
  private val attributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build()

  // Any loss of audio focus pauses playback.
  private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(attributes).setOnAudioFocusChangeListener { change ->
    try { if (change <= 0) pause() } catch (e: Throwable) { if (!Boundary.contains(e)) throw e; Boundary.workEnded() }
  }.build()

  init {
    checkInvariant()
  }

  fun play() {
    wanted = true
    problem = null
    val player = media
    // While the decoder is still preparing, nothing happens here; the prepared listener sees
    // wanted and starts it.
    if (player == null) prepare() else if (ready) start(player)
    checkInvariant()
  }

  // The decoder is created only when playback is first requested and prepared asynchronously.
  private fun prepare() {
    val player = MediaPlayer()
    media = player
    try {
      player.setAudioAttributes(attributes)
      player.setDataSource(source.path)
      surfaces.lastOrNull()?.let(player::setSurface)
      // Callbacks from a replaced or released decoder are ignored.
      player.setOnPreparedListener { prepared ->
        try {
          if (media == prepared) {
            ready = true
            // A negative reported duration becomes 0, keeping the clock invariant.
            durationMs = prepared.duration.coerceAtLeast(0)
            // For example, 1920x1080 gives about 1.78, while 100x1000 gives 0.1, which is clamped
            // up to 0.3.
            if (prepared.videoWidth > 0 && prepared.videoHeight > 0) aspect = (prepared.videoWidth.toFloat() / prepared.videoHeight).coerceIn(0.3f, 3.5f)
            if (wanted) start(prepared)
            checkInvariant()
          }
        } catch (e: Throwable) {
          if (!Boundary.contains(e)) throw e
          Boundary.workEnded()
        }
      }
      player.setOnCompletionListener { completed ->
        try {
          if (media == completed) {
            playing = false
            wanted = false
            positionMs = 0
            // The decoder is kept, so a later play() calls start on it directly without preparing
            // again.
            release()
            checkInvariant()
          }
        } catch (e: Throwable) {
          if (!Boundary.contains(e)) throw e
          Boundary.workEnded()
        }
      }
      player.setOnErrorListener { failed, _, _ ->
        try { if (media == failed) { close(); undecodable() } } catch (e: Throwable) { if (!Boundary.contains(e)) throw e; Boundary.workEnded() }
        // Returning true marks the error as handled, so MediaPlayer does not also invoke the
        // completion listener.
        true
      }
      player.prepareAsync()
    } catch (_: IOException) {
      close()
      undecodable()
    } catch (_: IllegalArgumentException) {
      close()
      undecodable()
    } catch (_: IllegalStateException) {
      close()
      problem = "Video playback is unavailable. Try again."
    }
  }

  // Only one player plays at a time; another active player is paused first.
  private fun start(player: MediaPlayer) {
    // Without readiness or a surface, this returns quietly; show() and the prepared listener call
    // it again later.
    if (!ready || surfaces.isEmpty()) return
    (active as? ChatVideoPlayer)?.takeIf { it !== this }?.pause()
    // When focus is refused, wanted stays true, so a later show() retries the start.
    if (audio?.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { problem = "Audio is in use by another app. Try again when it has finished."; return }
    active = this
    try {
      player.start()
      playing = true
    } catch (_: IllegalStateException) {
      close()
      problem = "Video playback stopped. Try again."
    }
    checkInvariant()
  }

  fun pause() {
    wanted = false
    if (playing) try { media?.pause() } catch (_: IllegalStateException) { close() }
    playing = false
    if (active === this) active = null
    release()
    checkInvariant()
  }

  // The newest surface receives the frames; a waiting prepared decoder starts on it.
  fun show(next: Surface) {
    // Removing first moves a surface that is shown again to the end instead of listing it twice.
    surfaces.remove(next)
    surfaces.add(next)
    point()
    val player = media
    if (wanted && player != null && ready && !playing) start(player)
    checkInvariant()
  }

  fun hide(gone: Surface) {
    // Checked before removal, so the decoder is retargeted only when the surface it drew on goes
    // away.
    val current = surfaces.lastOrNull() === gone
    surfaces.remove(gone)
    if (surfaces.isEmpty()) {
      if (playing) pause()
      wanted = false
    }
    if (current) point()
    // The player owns each surface it was given and releases it here.
    gone.release()
    checkInvariant()
  }

  private fun point() { try { media?.setSurface(surfaces.lastOrNull()) } catch (_: IllegalStateException) { close() } }

  // Only a playing decoder advances its position.
  fun readPosition() { if (playing) try { positionMs = (media?.currentPosition ?: 0).coerceIn(0, durationMs.coerceAtLeast(0)) } catch (_: IllegalStateException) { close() }; checkInvariant() }

  fun close() {
    // After this, the next play() builds and prepares a fresh decoder.
    media?.release()
    media = null
    ready = false
    playing = false
    wanted = false
    if (active === this) active = null
    release()
    checkInvariant()
  }

  private fun release() {
    audio?.abandonAudioFocusRequest(focus)
  }

  private fun checkInvariant() {
    invariant(!playing || (ready && media != null && surfaces.isNotEmpty() && active === this)) { "playing owns one ready decoder on a surface" }
    invariant(!ready || media != null) { "readiness belongs to a live decoder" }
    invariant(positionMs >= 0 && durationMs >= 0) { "the clock stays within the video" }
  }

  companion object {
    // The player that currently holds playback.
    private var active: ChatVideoPlayer? = null
  }
}
