package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One piece of a message's media as the host described it: which message and which place inside it,
 * which revision, what kind of file, and (when it is audio) how long it runs.
 */
@Serializable
class ConversationMedia(
    val messageId: String,
    val blockIndex: Int,
    val revision: Int,
    val mediaType: String,
    val durationMs: Int? = null,
) {
    /** A stable value: the message, the place inside it, and the edit revision. */
    val id: String get() = "$messageId:$blockIndex:$revision"

    /** True when this is an audio clip, and it has a length to show. */
    val isAudio: Boolean get() = durationMs != null

    /** Structural sanity: a UUID message id, a place and revision in range, and a known file type. */
    internal val valid: Boolean
        get() {
            // A message id that is not a UUID, a place outside 0..99, or a revision of zero or
            // less rejects the entry before its file type is checked.
            if (!ChatApi.isUuid(messageId) ||
                blockIndex !in 0..99 ||
                revision <= 0
            ) {
                return false
            }

            // The duration decides the kind: with one, it must be 1..1,800,000 ms (up to 30
            // minutes) and an audio type; without one, an image type.
            val ms = durationMs
            return if (ms != null) {
                ms in 1..1_800_000 && mediaType in AUDIO_TYPES
            } else {
                mediaType in IMAGE_TYPES
            }
        }

    /**
     * All five fields are compared, so two entries with the same id but a different type or
     * duration are not equal.
     */
    override fun equals(other: Any?): Boolean =
        this === other ||
            (
                other is ConversationMedia &&
                    messageId == other.messageId &&
                    blockIndex == other.blockIndex &&
                    revision == other.revision &&
                    mediaType == other.mediaType &&
                    durationMs == other.durationMs
            )

    override fun hashCode(): Int {
        var r = messageId.hashCode()
        r = r * 31 + blockIndex.hashCode()
        r = r * 31 + revision.hashCode()
        r = r * 31 + mediaType.hashCode()
        r = r * 31 + (durationMs?.hashCode() ?: 0)

        return r
    }

    override fun toString(): String =
        "ConversationMedia(messageId=$messageId, blockIndex=$blockIndex, revision=$revision, mediaType=$mediaType, durationMs=$durationMs)"

    companion object {
        private val AUDIO_TYPES = setOf("audio/mp4", "audio/webm", "audio/ogg", "audio/wav")

        private val IMAGE_TYPES = setOf("image/png", "image/jpeg", "image/webp", "image/gif")

        /**
         * Pick out the pieces of a message worth offering to play or show, from the blocks the host sent.
         * Only the first 256 blocks are looked at, and only those whose source reads as one of these files.
         * A duplicate place is dropped, and no more than ten are listed. Anything it cannot read as a file
         * is skipped.
         */
        internal fun inBlocks(
            blocks: List<JsonElement>,
            messageId: String,
        ): List<ConversationMedia> {
            // Duplicates are dropped before the cap of ten, so a repeated place never takes a
            // slot, and the first one seen wins.
            val seen = mutableSetOf<String>()

            return blocks
                .take(256)
                .mapNotNull { descriptor(it, messageId) }
                .filter { seen.add(it.id) }
                .take(10)
        }

        /** One block, read from the source the host stamped on it, or null when that source is no kind of file. */
        private fun descriptor(
            block: JsonElement,
            messageId: String,
        ): ConversationMedia? {
            val source = block["source"]
            val kind = block["type"].string
            if (source["type"].string != "chief_conversation_media" ||
                (kind != "audio" && kind != "image")
            ) {
                return null
            }

            // Each field is read under its snake_case key first, then camelCase. A block naming
            // another message is skipped.
            val owner = source["message_id"] ?: source["messageId"]
            if (owner.string != messageId) return null

            val place = ChatJson.int(source["block_index"] ?: source["blockIndex"]) ?: return null
            val revision = ChatJson.int(source["revision"]) ?: return null
            val mediaType = (source["media_type"] ?: source["mediaType"]).string ?: return null
            // An audio block with no readable duration is skipped. An image block always gets a
            // null duration, even when the host sent one.
            val durationMs = if (kind == "audio") ChatJson.int(block["duration_ms"] ?: block["durationMs"]) ?: return null else null

            return ConversationMedia(messageId, place, revision, mediaType, durationMs).takeIf { it.valid }
        }
    }
}
