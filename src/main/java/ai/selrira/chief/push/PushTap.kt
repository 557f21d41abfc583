package ai.selrira.chief.push

/**
 * What a notification tap carries to the thread it opens: the message, and, when previews were
 * on, who said what, so the thread can show it before it reads.
 */
class PushTap(
    val message: String,
    val seq: Long?,
    val speaker: String?,
    val words: String?,
    /** Whether the speaker is a person rather than an agent. */
    val person: Boolean,
    /** The person who spoke, by id; only for a person. */
    val author: String?,
    /** The shared conversation the message is in, if any. */
    val shared: String?,
    /** The space of that shared conversation. */
    val space: String?,
) {
    companion object {
        /** A space id: 26 characters of Crockford base32. */
        fun isSpace(value: String): Boolean = Regex("^[0-9A-HJKMNP-TV-Z]{26}$").matches(value)
    }
}
