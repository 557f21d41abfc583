package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatAttachment
import ai.selrira.chief.contract.pre

import java.util.UUID

/**
 * A photo staged in the composer: its attachment, optional legacy bytes, and a local id. It needs
 * either a file handle or non-empty bytes.
 */
internal class ChatPhoto(val attachment: ChatAttachment, val bytes: ByteArray) {
    /**
     * Random for each instance, so two photos with the same attachment still get different ids.
     */
    val id: String = UUID.randomUUID().toString()

    init {
        // Checked at construction.
        pre(attachment.file != null || bytes.isNotEmpty()) { "a file handle or legacy photo bytes" }
    }
}
