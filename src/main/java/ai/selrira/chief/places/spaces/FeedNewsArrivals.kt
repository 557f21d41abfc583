package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.FeedNews

/**
 * Whether the feed has arrivals, as a reference to [FeedNews.arrivals].
 */
val feedNewsArrivals: (FeedNews) -> Boolean = FeedNews::arrivals

/** Whether the feed says who is in a space, or what is under way there, may have changed. */
fun affectsSpaceFrame(news: FeedNews): Boolean = news.arrivals || news.work()
