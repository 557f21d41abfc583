package ai.selrira.chief.client.places

/** The server's confirmation that a guest was removed. */
data class GuestRemoved(
    val guest: Boolean,
    /** An optional note sent along with the confirmation. */
    val note: String?,
)
