package ai.selrira.chief.places.chat

import kotlinx.coroutines.delay

/**
 * The freshness backstop for a connection: while [connection] stays active,
 * every minute the feed is not connected, the previews, the cards, every
 * followed thread's facts and draft, and the spaces are asked for again, and
 * the feed is told that everything changed.
 */
internal suspend fun ChatModel.startBackstopLoop(connection: Int) {
    while (active(connection)) {
        // The wait comes first, so nothing is asked again the moment the loop starts.
        delay(60_000)
        if (feedConnected) continue
        // Rechecked after the delay; continue lets the while condition end the loop.
        if (!active(connection)) continue
        previewsAsked = emptySet()
        cardsChanged()
        for (open in following()) {
            open.factsChanged()
            open.draftChanged(emptySet())
        }
        spaces.spaceChanged(null)
        feedNews.tryEmit(FeedNews.Everything)
    }
}
