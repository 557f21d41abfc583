package ai.selrira.chief.client.places

/** One page of search hits, with the cursor for the next page and an optional total. */
public data class ChatSearchPage(
    val hits: List<ChatSearchHit>,
    val next: String?,
    val total: Int?,
)
