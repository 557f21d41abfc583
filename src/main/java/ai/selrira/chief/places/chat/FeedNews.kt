package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChangeEntry

/** What the change feed says changed, as the chat hands it on to whoever follows it. */
sealed class FeedNews {
    /** One frame's changed entries. */
    class Entries(val entries: List<ChangeEntry>) : FeedNews()

    /** These conversations' facts changed in place. */
    class Facts(val ids: Set<String>) : FeedNews()

    /** Anything may have changed: the feed was down, or the backstop asked again. */
    object Everything : FeedNews()

    /** Whether someone or something may have arrived in a space. */
    val arrivals: Boolean get() = this is Everything || (this is Entries && entries.any { it.space != null })

    /** Whether work may have moved: a turn, or a space's work. */
    fun work(): Boolean = this is Everything || (this is Entries && entries.any { it.workSpace != null || it.turn != null })
}
