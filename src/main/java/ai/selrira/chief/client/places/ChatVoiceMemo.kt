package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import java.util.Base64
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A voice memo, carried as *original* audio: it records nothing, processes nothing, converts
 * nothing. The block it sends is the block it was received as.
 *
 * A value of this class is already inside bounds: [recorded] and [fromOriginal] build one from
 * bytes, and [of] is the way to receive one.
 */
public class ChatVoiceMemo private constructor(
    public val mediaType: String,
    /** The original bytes, base64-encoded. */
    public val data: String,
    public val durationMs: Int,
    public val byteCount: Int,
) {

    /**
     * The constructor is private, so every path in checks these bounds first; a failure here means
     * a bounds check and the companion constants no longer agree.
     */
    init {
        // For 8 MiB, the limit is 8388608 / 3 * 4 + 4 = 11184812 characters, which is exactly the
        // padded base64 length of 8388608 bytes.
        pre(mediaType in MEDIA_TYPES && data.isNotEmpty() && data.length <= MAX_BASE64_CHARACTERS) {
            "bounded original audio"
        }
        pre(durationMs in MIN_MS..MAX_MS) { "a positive voice memo of at most thirty minutes" }
        pre(byteCount in 1..MAX_BYTES) { "the validated original audio size" }
    }

    /**
     * The wire shape uses snake_case keys. [of] reads these keys back, so a renamed key here also
     * needs a change there.
     */
    public fun block(): JsonObject =
        ChiefJson.objectOf(
            "type" to "audio",
            "duration_ms" to durationMs,
            "source" to mapOf(
                "type" to "base64",
                "media_type" to mediaType,
                "data" to data,
            ),
        )

    /** The original bytes, decoded and re-checked against the counted size on the way out. */
    public fun bytes(): ByteArray {
        // The data came from the encoder or already passed a decode in [of], so decoding it again
        // is expected to succeed.
        val decoded = Base64.getDecoder().decode(data)
        post(decoded.size == byteCount && decoded.isNotEmpty() && decoded.size <= MAX_BYTES) {
            "the exact validated original voice bytes"
        }
        return decoded
    }

    /**
     * [byteCount] is left out because it follows from [data]. [hashCode] uses [data] alone, which
     * stays consistent because equal memos share their data.
     */
    override fun equals(other: Any?): Boolean =
        other is ChatVoiceMemo && other.mediaType == mediaType && other.durationMs == durationMs &&
            other.data == data

    override fun hashCode(): Int = data.hashCode()

    public companion object {

        /** The audio containers a memo may claim. */
        @JvmField
        public val MEDIA_TYPES: Set<String> =
            setOf("audio/mp4", "audio/webm", "audio/ogg", "audio/wav")

        /** A memo from a recording, as `audio/mp4`; null when it is outside the bounds. */
        public fun recorded(bytes: ByteArray, durationMs: Int): ChatVoiceMemo? =
            fromOriginal("audio/mp4", bytes, durationMs)

        /**
         * A memo from audio that is already digital, in whatever container it claims. Bounds only:
         * no trimming, no splitting, no converting. Null when it is outside the bounds.
         */
        public fun fromOriginal(
            mediaType: String,
            bytes: ByteArray,
            durationMs: Int,
        ): ChatVoiceMemo? {
            // These bounds are checked before encoding, so input that is out of range gives null
            // instead of failing the constructor's precondition.
            if (mediaType !in MEDIA_TYPES || bytes.isEmpty() || bytes.size > MAX_BYTES
                || durationMs !in MIN_MS..MAX_MS
            ) return null
            return ChatVoiceMemo(
                mediaType = mediaType,
                data = Base64.getEncoder().encodeToString(bytes),
                durationMs = durationMs,
                byteCount = bytes.size,
            )
        }

        /** The memo a received block carries, or null when it is not a valid audio block. */
        public fun of(element: JsonElement?): ChatVoiceMemo? {
            if (element?.get("type").string != "audio") return null
            if (element["source"]["type"].string != "base64") return null
            // The snake_case key wins when both spellings are present. The camelCase key is also
            // accepted.
            val mediaType =
                (element["source"]["media_type"] ?: element["source"]["mediaType"]).string ?: return null
            val data = element["source"]["data"].string ?: return null
            val durationMs =
                ChatJson.int(element["duration_ms"] ?: element["durationMs"]) ?: return null
            // The string length is bounded before decoding, so an oversized reply is never
            // decoded.
            if (mediaType !in MEDIA_TYPES || durationMs !in MIN_MS..MAX_MS || data.isEmpty()
                || data.length > MAX_BASE64_CHARACTERS
            ) return null
            // Malformed base64 makes the decoder throw; here it becomes null.
            val decoded = try {
                Base64.getDecoder().decode(data)
            } catch (_: IllegalArgumentException) {
                return null
            }
            // The byte count is taken from the decoded size, so the check in [bytes] later
            // compares against what was actually received.
            if (decoded.isEmpty() || decoded.size > MAX_BYTES) return null
            return ChatVoiceMemo(mediaType, data, durationMs, decoded.size)
        }

        /** The memo of the single audio block among these; none when there is not exactly one. */
        public fun blocks(element: JsonElement?): List<ChatVoiceMemo> {
            // Only `type` is filtered here. If the one audio block found is invalid, the result is
            // still empty.
            val all = element.array.orEmpty()
                .filter { it["type"].string == "audio" }
            // Two or more audio blocks give no memo at all, not the first one.
            if (all.size != 1) return emptyList()
            return listOfNotNull(of(all.single()))
        }

        /** The capture ceiling: thirty minutes. */
        private const val MAX_MS: Int = 1_800_000

        // A zero-length memo is rejected.
        private const val MIN_MS: Int = 1

        /** The largest original audio a memo carries, 8 MiB. */
        private const val MAX_BYTES: Int = 8 * 1024 * 1024

        /** base64's length over those bytes, padding included — a reply over it is rejected before it is decoded. */
        private const val MAX_BASE64_CHARACTERS: Int = MAX_BYTES / 3 * 4 + 4
    }
}
