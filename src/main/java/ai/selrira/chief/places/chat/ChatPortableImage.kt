package ai.selrira.chief.places.chat

/** An image's bytes, with its attachment name and media type. */
internal class ChatPortableImage(
    val bytes: ByteArray,
    val name: String,
    val mediaType: String,
)
