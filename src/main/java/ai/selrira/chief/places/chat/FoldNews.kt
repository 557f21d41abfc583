package ai.selrira.chief.places.chat

/**
 * What one row adds to its section's news: how much is unread or new in it, whether it was marked
 * unread, whether it is muted, and how much waits on the person there.
 */
data class FoldNews(val muted: Boolean, val unread: Int, val news: Int, val marked: Boolean, val waiting: Int) {
    /** Whether the row has news worth showing: unmuted, with something unread, new or marked. */
    val isNews: Boolean get() = !muted && (unread > 0 || news > 0 || marked)

    /** Whether the row's section should start open for it. */
    val open: Boolean get() = isNews || waiting > 0

    companion object {
        val NONE = FoldNews(muted = false, unread = 0, news = 0, marked = false, waiting = 0)
    }
}
