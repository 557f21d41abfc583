/*
 * Turns voice memo bytes into a short loudness envelope and keeps up to 32 results keyed by a
 * content hash. The envelope method holds the mutex, hashes the bytes, and returns a cached result
 * or calls decode, caching only non-null results. decode streams the first audio track through
 * MediaCodec, sums squared samples into ten-per-second bins, then folds those bins into at most
 * 256 level points. Failures, timeouts and out-of-range formats produce null rather than an
 * exception.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatVoiceMemo
import ai.selrira.chief.contract.invariant

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock

import java.io.IOException
import java.nio.ByteOrder
import java.security.MessageDigest

import kotlin.math.log10
import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Decodes a voice memo's audio, samples its level, and returns only a bounded
 * envelope. Audio itself is never cached.
 */
internal object ChatVoiceWaveformDecoder {
    /**
     * Held for the whole lookup-and-decode, so concurrent callers run one at a time and never
     * touch the cache together.
     */
    @JvmField
    val lock = Mutex()

    /**
     * Keys are hex SHA-256 digests of memo bytes; insertion order is kept and lookups do not
     * reorder it, so eviction removes the oldest insert.
     */
    @JvmField
    val cache = LinkedHashMap<String, ChatVoiceEnvelope>()

    /**
     * A null from decode is not cached, so the same failing memo is decoded again on every call.
     */
    suspend fun envelope(memo: ChatVoiceMemo): ChatVoiceEnvelope? =
        lock.withLock {
            withContext(Dispatchers.Default) {
                val bytes = memo.bytes()
                val key =
                    MessageDigest.getInstance("SHA-256").digest(bytes)
                        .joinToString("") { "%02x".format(it) }
                cache[key]?.let { return@withContext it }
                val envelope = decode(bytes)
                if (envelope != null) {
                    // Evicting before inserting keeps the size at most 32, which checkInvariant
                    // requires.
                    if (cache.size == 32) cache.remove(cache.keys.first())
                    cache[key] = envelope
                }
                checkInvariant()
                envelope
            }
        }

    suspend fun decode(bytes: ByteArray): ChatVoiceEnvelope? {
        // Five-second wall-clock budget, checked once per loop pass; exceeding it returns null.
        val deadline = SystemClock.elapsedRealtime() + 5_000L
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(VoiceMemoDataSource(bytes))
            val track =
                (0 until extractor.trackCount).firstOrNull { index ->
                    extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                        ?.startsWith("audio/") == true
                } ?: return null
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return null
            // Container values only; they are replaced if the codec reports an output format
            // change.
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val activeCodec = MediaCodec.createDecoderByType(mime)
            codec = activeCodec
            activeCodec.configure(format, null, null, 0)
            activeCodec.start()
            // 18,000 bins at ten per second cover 30 minutes, matching the 1,800,000 ms duration
            // limit below.
            val values = DoubleArray(18_000)
            val weights = LongArray(18_000)
            val info = MediaCodec.BufferInfo()
            var sourceDone = false
            var outputDone = false
            var floatPcm = false
            var frames = 0L
            while (!outputDone) {
                currentCoroutineContext().ensureActive()
                if (SystemClock.elapsedRealtime() > deadline) return null
                if (!sourceDone) {
                    val input = activeCodec.dequeueInputBuffer(10_000L)
                    if (input >= 0) {
                        val buffer = activeCodec.getInputBuffer(input) ?: return null
                        val read = extractor.readSampleData(buffer, 0)
                        // A negative read means the extractor is exhausted, so an empty
                        // end-of-stream buffer is queued instead.
                        if (read < 0) {
                            activeCodec.queueInputBuffer(
                                input,
                                0,
                                0,
                                0L,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            sourceDone = true
                        } else {
                            activeCodec.queueInputBuffer(
                                input,
                                0,
                                read,
                                extractor.sampleTime.coerceAtLeast(0L),
                                0,
                            )
                            extractor.advance()
                        }
                    }
                }
                // Other negative codes, such as a timed-out dequeue, match no branch and the loop
                // simply repeats.
                when (val output = activeCodec.dequeueOutputBuffer(info, 10_000L)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val outputFormat = activeCodec.outputFormat
                        sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        floatPcm =
                            outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                                outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) ==
                                AudioFormat.ENCODING_PCM_FLOAT
                    }
                    in 0..Int.MAX_VALUE -> {
                        // Checked per buffer, so a format change that arrives first is what gets
                        // validated.
                        if (channelCount !in 1..8) return null
                        if (sampleRate !in 8_000..192_000) return null
                        val buffer = activeCodec.getOutputBuffer(output) ?: return null
                        // Limit is set before position so the slice spans exactly offset to offset
                        // plus size.
                        buffer.limit(info.offset + info.size)
                        buffer.position(info.offset)
                        val pcm = buffer.slice().order(ByteOrder.nativeOrder())
                        // Counts interleaved samples across all channels: four bytes each for
                        // float PCM, otherwise two for 16-bit.
                        val sampleCount = if (floatPcm) info.size / 4 else info.size / 2
                        val floatView = if (floatPcm) pcm.asFloatBuffer() else null
                        val shortView = if (floatPcm) null else pcm.asShortBuffer()
                        repeat(sampleCount) { sampleIndex ->
                            val sample =
                                floatView?.get(sampleIndex)?.toDouble()
                                    ?: (shortView!!.get(sampleIndex) / 32_768.0)
                            if (!sample.isFinite()) return null
                            // Ten bins per second of audio.
                            val bin = ((frames + sampleIndex / channelCount) * 10 / sampleRate).toInt()
                            if (bin >= 18_000) return null
                            // Capping at 1.0 stops float samples beyond full scale from inflating
                            // a bin.
                            values[bin] += (sample * sample).coerceAtMost(1.0)
                            weights[bin]++
                        }
                        // Integer division drops any trailing partial frame.
                        frames += sampleCount / channelCount
                        activeCodec.releaseOutputBuffer(output, false)
                        outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    }
                }
            }
            if (frames <= 0L || sampleRate <= 0) return null
            // For example, 88,200 frames at 44,100 Hz give 2,000 ms.
            val sourceDurationMs = (1_000L * frames / sampleRate).toInt()
            if (sourceDurationMs !in
                1..1_800_000
            ) return null
            // Ceiling division: 88,200 frames at 44,100 Hz use 20 bins, while 88,201 frames use
            // 21.
            val usedBins = ((frames * 10 + sampleRate - 1L) / sampleRate).toInt().coerceIn(1, 18_000)
            val displayBins = minOf(256, usedBins)
            val samples =
                List(displayBins) { display ->
                    val start = display * usedBins / displayBins
                    val end = maxOf(start + 1, (display + 1) * usedBins / displayBins)
                    var energy = 0.0
                    var count = 0L
                    for (bin in start until end) {
                        energy += values[bin]
                        count += weights[bin]
                    }
                    // Energy and counts are pooled before the root, so bins holding more samples
                    // weigh more; zero energy becomes negative infinity decibels.
                    val rms = if (count > 0L) sqrt(energy / count) else 0.0
                    ChatVoiceLevel.display(if (rms > 0.0) 20.0 * log10(rms) else Double.NEGATIVE_INFINITY)
                }
            return ChatVoiceEnvelope(samples, sourceDurationMs)
        } catch (_: IOException) {
            return null
        } catch (_: IllegalArgumentException) {
            return null
        } catch (_: IllegalStateException) {
            return null
        } finally {
            // An IllegalStateException from stop is ignored so that release and the extractor's
            // release still run.
            codec?.let {
                try {
                    it.stop()
                } catch (_: IllegalStateException) {
                }
                it.release()
            }
            extractor.release()
        }
    }

    /**
     * Verifies the cache bound after each lookup or insert.
     */
    fun checkInvariant() {
        invariant(cache.size <= 32) { "a bounded cache of derived envelopes, never audio" }
    }
}
