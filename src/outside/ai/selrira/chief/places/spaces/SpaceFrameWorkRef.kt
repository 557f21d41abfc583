/*
 * Wraps FeedNews.work(), a no-argument method returning a JVM boolean, as a one-argument function
 * that takes the FeedNews.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.FeedNews

import kotlin.jvm.internal.FunctionReferenceImpl

// Function reference to FeedNews.work().
object SpaceFrameWorkRef : FunctionReferenceImpl(
    1,
    FeedNews::class.java,
    "work",
    "work()Z",
    0,
),
    Function1<FeedNews, Boolean?> {
    override fun invoke(
        p0: FeedNews,
    ): Boolean = p0.work()
}
