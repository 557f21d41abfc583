package ai.selrira.chief.places.collaboration

import ai.selrira.chief.places.chat.FeedNews

/** Keeps only work news. */
val workNewsFilter: (FeedNews) -> Boolean = FeedNews::work
