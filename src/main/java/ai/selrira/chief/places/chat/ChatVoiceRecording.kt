/*
 * Records a voice memo with MediaRecorder into a scratch file from VoiceRecordings and keeps
 * Compose state that the composer reads during capture and finishing. start prepares the recorder
 * and launches one 100 ms ticker. finish stops the recorder, reads the file on Dispatchers.IO
 * inside VoiceRecordings.scope, and hands the memo to the composer or reports a failure. cancel
 * and releaseCapture discard the capture. recorder and file are set and cleared together, and
 * VoiceRecordings.active points at the instance that is capturing.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatVoiceMemo
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.theme.Notices
import android.content.Context
import android.media.MediaRecorder
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.FileInputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Recording owner.
 *
 * One MediaRecorder writes to one kept scratch file, and this class holds the
 * state the composer shows while capture runs and while it is being finished.
 */
internal class ChatVoiceRecording(
    private val context: Context,
    private val scope: CoroutineScope,
    private val thread: ChatThread,
    private val composer: ChatThread.Composer,
) {
    var recording by mutableStateOf(false); private set
    var locked by mutableStateOf(false); private set
    /**
     * Milliseconds since start, rewritten by each ticker pass and once more when finish begins.
     */
    var elapsedMs by mutableStateOf(0L); private set
    /**
     * Stays true from stopping the recorder until the background finish reaches its finally block,
     * and blocks both start and cancel meanwhile.
     */
    var finishing by mutableStateOf(false); private set
    /** Recent microphone levels, at most 48, each in 0..1. */
    var levels by mutableStateOf<List<Float>>(emptyList()); private set
    /** Description of the current level, refreshed once per second. */
    var levelWords by mutableStateOf<String?>(null); private set

    /**
     * These two are set and cleared as a pair, which checkInvariant checks; after finish clears
     * them, the background finish step owns the scratch file alone.
     */
    private var recorder: MediaRecorder? = null
    private var file: KeptRecording? = null
    private var startedAt = 0L
    private var timer: Job? = null
    /**
     * Draft generation taken when capture starts, passed to attachVoiceMemo with the finished
     * memo.
     */
    private var generation = 0L

    /**
     * Starts capture unless a recording is running or finishing, or the
     * composer cannot take a voice memo. [startLocked] begins in the locked
     * state.
     */
    fun start(startLocked: Boolean) {
        if (recording || finishing || !composer.canRecordVoiceMemo) return
        pauseVoiceMemoPlayback()
        // A missing key ends start quietly, before any scratch file exists.
        val smsSubscription = composer.recordingKey ?: return
        val strandKey = thread.draftKey ?: return

        val pending = try {
            VoiceRecordings.begin(context, smsSubscription, strandKey)
        } catch (_: IOException) {
            thread.setNotice("This device could not save a recording. Free some space and try again."); return
        }
        // Stored before the recorder is built, so releaseCapture can remove the file even when
        // MediaRecorder construction fails.
        file = pending
        val microphone = try { MediaRecorder() } catch (_: RuntimeException) {
            releaseCapture()
            thread.setNotice("The microphone service is unavailable. Try again."); return
        }
        recorder = microphone
        try {
            microphone.setAudioSource(MediaRecorder.AudioSource.MIC)
            microphone.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            microphone.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            microphone.setAudioChannels(1)
            microphone.setAudioSamplingRate(24_000)
            microphone.setAudioEncodingBitRate(32_000)
            // 1,800,000 ms is 30 minutes; at 32,000 bit/s that is about 7,200,000 bytes, below the
            // 8,323,072-byte cap set next.
            microphone.setMaxDuration(1_800_000)
            // Stays below the largest container that finishing accepts.
            microphone.setMaxFileSize(8_323_072L)
            microphone.setOutputFile(pending.audio.absolutePath)
            // The identity check ignores callbacks from a recorder that has already been released
            // or replaced.
            microphone.setOnInfoListener { active, what, _ ->
                if (recorder !== active) return@setOnInfoListener
                // Hitting either limit finishes without submitting, so the capped recording is
                // still attached.
                if (what ==
                    MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                    what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
                ) {
                    try {
                        finish(submitNow = false)
                    } catch (error: Throwable) {
                        if (!Boundary.contains(error)) throw error
                        Boundary.workEnded()
                    }
                }
            }
            microphone.setOnErrorListener { active, _, _ ->
                if (recorder !== active) return@setOnErrorListener
                try {
                    cancel(); thread.setNotice("The microphone stopped unexpectedly. Record the voice memo again.")
                } catch (error: Throwable) {
                    if (!Boundary.contains(error)) throw error
                    Boundary.workEnded()
                }
            }
            microphone.prepare()
            microphone.start()
        } catch (_: IOException) {
            releaseCapture(); thread.setNotice("Recording could not start. Check available storage and try again."); return
        } catch (_: SecurityException) {
            releaseCapture(); thread.setNotice("Microphone access is off. Allow it in Android settings to record."); return
        } catch (_: RuntimeException) {
            releaseCapture(); thread.setNotice("The microphone is unavailable. Try again when the other recording has stopped."); return
        }
        // Set only after prepare and start succeed, so a failed start leaves the active state
        // unchanged.
        generation = composer.draftGeneration
        VoiceRecordings.active = this
        recording = true; locked = startLocked
        startedAt = SystemClock.elapsedRealtime(); elapsedMs = 0L
        levels = emptyList(); levelWords = null
        composer.setRecordingVoice(true)
        // One ticker drives the visible clock, the waveform and its description.
        timer = scope.launch {
            var lastDescribedSecond = -1L
            while (recording) {
                elapsedMs = SystemClock.elapsedRealtime() - startedAt
                val level = meter()
                // Appending and then keeping the newest 48 drops the oldest sample on the 49th
                // tick, which is about 4.8 s of history at 100 ms per tick; null readings are
                // skipped.
                if (level != null) levels = (levels + level).takeLast(48)
                val second = elapsedMs / 1_000
                // The words refresh once per whole second: at 1,050 ms, second 1 differs from 0
                // and updates them, while later ticks in that second do not.
                if (second != lastDescribedSecond) {
                    lastDescribedSecond = second
                    levelWords = ChatVoiceLevel.description(level)
                }
                delay(100)
            }
        }
        checkInvariant()
    }

    fun lock() { if (recording) locked = true; checkInvariant() }

    fun finish(submitNow: Boolean) {
        if (!recording || finishing) return
        val microphone = recorder ?: return
        val pending = file ?: return
        val manifest = pending.audio
        // Cancelling the ticker first keeps it from writing elapsedMs or levels after the final
        // values below.
        timer?.cancel(); timer = null
        elapsedMs = SystemClock.elapsedRealtime() - startedAt
        // finishing is raised before stop, so a stop callback or a cancel arriving now returns
        // without touching the file.
        recording = false; locked = false; finishing = true
        var stopped = true
        try {
            // MediaRecorder.stop throws when no valid audio was captured; the flag then makes the
            // IO step return null.
            microphone.stop()
        } catch (_: RuntimeException) {
            stopped = false
        }
        microphone.release(); recorder = null; file = null
        if (VoiceRecordings.active === this) VoiceRecordings.active = null
        val finishingGeneration = generation
        // This is the fallback when the container gives no duration; 0 ms becomes 1, and anything
        // over 30 minutes becomes 1,800,000.
        val liveDuration = elapsedMs.toInt().coerceIn(1, 1_800_000)
        // UNDISPATCHED runs on the calling thread up to withContext, so the IO work is started
        // before finish returns.
        VoiceRecordings.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            var memo: ChatVoiceMemo? = null
            // Whether the scratch file is left on disk instead of being removed.
            var retain = true
            try {
                memo = withContext(Dispatchers.IO) {
                    if (!stopped) return@withContext null
                    val finalSize = manifest.length()
                    // An empty file or one over 8,388,608 bytes gives null, which leads to the
                    // too-short notice and removal of the file.
                    if (finalSize !in 1..8_388_608L) return@withContext null
                    val durationMs = VoiceRecordings.duration(manifest) ?: liveDuration
                    FileInputStream(manifest).use { source ->
                        val container = ByteArray(manifest.length().toInt())
                        var offset = 0
                        // read may return fewer bytes than asked, so the loop continues until the
                        // buffer is full; end of stream before that gives null.
                        while (offset < container.size) {
                            val read = source.read(container, offset, container.size - offset)
                            if (read < 0) return@withContext null
                            offset += read
                        }
                        ChatVoiceMemo.recorded(container, durationMs)
                    }
                }
                // The recording flag is cleared before the memo is attached; finally clears it
                // again for the paths that throw.
                composer.setRecordingVoice(false)
                val ready = memo
                if (ready == null) {
                    retain = false
                    thread.setNotice("That recording was too short or could not be read. Try recording again.")
                } else {
                    // A true result means the composer kept the scratch file, so it is not
                    // removed.
                    retain = !composer.attachVoiceMemo(finishingGeneration, ready, submitNow, pending)
                }
            } catch (_: IOException) {
                Notices.say("Something went wrong, so this recording couldn't be added. Chief will try again the next time it starts.")
            } catch (error: Throwable) {
                // Only errors that Boundary.fails accepts reach voiceMemoBroke; in every case the
                // original error is rethrown.
                if (Boundary.fails(error)) {
                    try {
                        composer.voiceMemoBroke(memo, pending, context)
                    } catch (broke: Throwable) {
                        if (!Boundary.contains(broke)) throw broke
                    }
                }
                throw error
            } finally {
                // Runs on every path, so finishing is always lowered and an unretained file is
                // removed.
                finishing = false
                if (!retain && !VoiceRecordings.done(pending)) {
                    thread.setNotice("The temporary recording could not be removed from this device's app cache.")
                }
                composer.setRecordingVoice(false)
                checkInvariant()
            }
        }
        checkInvariant()
    }

    /** Discards the running capture and its scratch file. */
    fun cancel() {
        if (finishing) {
            // Finishing already owns the scratch file.
            checkInvariant(); return
        }
        // The ticker loop stops on its next check of recording, and releaseCapture removes the
        // recorder and the scratch file.
        recording = false; locked = false; timer?.cancel(); timer = null; releaseCapture()
        composer.setRecordingVoice(false)
        checkInvariant()
    }

    /** Current microphone level, or null when the recorder cannot be read. */
    fun meter(): Float? {
        val microphone = recorder ?: return null
        val amplitude = try {
            // maxAmplitude throws IllegalStateException when the recorder is not running, which
            // gives null here.
            microphone.maxAmplitude
        } catch (_: IllegalStateException) {
            return null
        }
        return ChatVoiceLevel.microphone(amplitude)
    }

    /**
     * Used by failed starts and by cancel; a file that VoiceRecordings.done cannot remove produces
     * a notice and is then forgotten.
     */
    private fun releaseCapture() {
        recorder?.release(); recorder = null
        if (VoiceRecordings.active === this) VoiceRecordings.active = null
        file?.let { kept ->
            if (!VoiceRecordings.done(kept)) {
                thread.setNotice("The temporary recording could not be removed from this device's app cache.")
            }
        }
        file = null
    }

    /**
     * Called at the end of successful transitions; for example, locked may be true only while
     * recording is true.
     */
    fun checkInvariant() {
        invariant(!recording || (recorder != null && file != null && !finishing)) {
            "active recording owns exactly one microphone and scratch"
        }
        invariant(!locked || recording) { "locking belongs to active capture" }
        invariant((recorder == null) == (file == null)) { "scratch and microphone share one owner" }
        // Each level must be finite and within 0..1, and at most 48 may be kept.
        invariant(
            levels.size <= 48 &&
                levels.all { !it.isNaN() && !it.isInfinite() && it in 0f..1f },
        ) { "a bounded measured microphone history at the absolute scale" }
    }
}
