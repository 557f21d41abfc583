package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre
import java.util.Base64

/**
 * A photo attached to a message: its media type and the bytes as standard base64 -- or
 * a file already uploaded, carried by reference.
 */
class ChatAttachment(
    val mediaType: String,
    bytes: ByteArray,
    val file: ChatStoredFile?,
) {
    val data: String = Base64.getEncoder().encodeToString(bytes)

    init {
        // A referenced file skips the type and size checks. The secondary constructor passes empty
        // bytes, so data is then an empty string.
        pre(file != null || mediaType == "image/png" || mediaType == "image/jpeg") { "a photo is a PNG or a JPEG" }
        // 5_242_880 is 5 × 1024 × 1024 bytes.
        pre(file != null || (bytes.isNotEmpty() && bytes.size <= 5_242_880)) {
            "a photo of at most 5 MB"
        }
    }

    constructor(file: ChatStoredFile) : this(file.mediaType, ByteArray(0), file)

    override fun equals(other: Any?) =
        other is ChatAttachment &&
            other.mediaType == mediaType &&
            other.data == data &&
            other.file == file

    // Hashes only the encoded bytes; equal attachments always have equal data.
    override fun hashCode() = data.hashCode()
}
