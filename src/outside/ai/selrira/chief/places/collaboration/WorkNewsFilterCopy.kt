/*
 * The same work check as isWorkChange, held as a function value.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.places.chat.FeedNews

val workNewsFilterCopy: (FeedNews) -> Boolean = FeedNews::work
