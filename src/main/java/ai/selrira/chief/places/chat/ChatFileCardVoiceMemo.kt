package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatVoiceMemo
import ai.selrira.chief.client.places.ConversationMedia

/**
 * The media's declared type is used, not the bytes; a null duration passes through.
 */
fun voiceMemoOf(media: ConversationMedia, bytes: ByteArray, duration: Int?) =
    ChatVoiceMemo.fromOriginal(media.mediaType, bytes, duration)
