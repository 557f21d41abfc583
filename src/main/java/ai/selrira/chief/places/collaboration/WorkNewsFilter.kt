package ai.selrira.chief.places.collaboration

import ai.selrira.chief.places.chat.FeedNews

/** Keeps only work news: the news the Work board reads again on. */
fun isWorkChange(news: FeedNews): Boolean = news.work()
