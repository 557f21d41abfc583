package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * With no feed provided, FollowFeed only does its first read.
 */
val LocalChangeFeed = compositionLocalOf<ChatModel?> { null }

/**
 * Run [read] once at start when [readFirst], and again when feed news asks
 * for it.
 *
 * [FeedNews.Everything] always asks for a read; [asks] picks which other
 * news does. The reads go through a [Coalesced] with [quietMs].
 * Errors that [Boundary] covers are swallowed; a failed first read also
 * ends the work.
 */
@Composable
fun FollowFeed(
    key: Any?,
    asks: (FeedNews) -> Boolean,
    quietMs: Long = 500,
    readFirst: Boolean = true,
    read: suspend () -> Unit,
) {
    pre(quietMs in 0..60_000) { "a short quiet moment" }
    val feed = LocalChangeFeed.current
    // The effect restarts only on feed or key, so these keep the newest lambdas without restarting
    // it.
    val latestRead by rememberUpdatedState(read)
    val latestAsks by rememberUpdatedState(asks)
    @Suppress("LaunchedEffectWithoutQueriesOnly")
    LaunchedEffect(feed, key) {
        val reads = Coalesced(this, quietMs) { latestRead() }
        feed?.changes?.also { news ->
            launch(start = CoroutineStart.UNDISPATCHED) {
                news.collect { change ->
                    try {
                        if (change is FeedNews.Everything || latestAsks(change)) reads.ask()
                    } catch (e: Throwable) {
                        if (!Boundary.contains(e)) throw e
                    }
                }
            }
        }
        if (readFirst) {
            try {
                latestRead()
            } catch (e: Throwable) {
                if (!Boundary.contains(e)) throw e
                // Only the first read ends the work; reads asked for by news never reach this
                // catch.
                Boundary.workEnded()
            }
        }
    }
}
