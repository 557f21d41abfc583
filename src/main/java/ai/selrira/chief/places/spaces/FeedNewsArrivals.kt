package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.FeedNews

/**
 * Whether the feed has arrivals, as a reference to [FeedNews.arrivals].
 */
val feedNewsArrivals: (FeedNews) -> Boolean = FeedNews::arrivals
