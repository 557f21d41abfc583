package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatVoiceMemo
import ai.selrira.chief.client.places.ConversationMedia

/**
 * The media's declared type is used, not the bytes; without a duration there is no memo.
 */
fun voiceMemoOf(media: ConversationMedia, bytes: ByteArray, duration: Int?) =
    duration?.let { ChatVoiceMemo.fromOriginal(media.mediaType, bytes, it) }
