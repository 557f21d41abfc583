/*
 * Returns the space's work rows as a PeekRead that starts as Reading. When an API client and a
 * UUID conversation id exist, FollowFeed refetches a collaboration snapshot on each work frame and
 * stores Read, or Failed on a null snapshot or ChiefError.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.CollaborationScope
import ai.selrira.chief.client.places.collaboration
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.chat.FeedNews
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.FollowFeed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf

import kotlin.coroutines.cancellation.CancellationException

/**
 * The space's work queue, read from a collaboration snapshot of the space's conversation and
 * fetched again whenever the feed pushes a work frame for it.
 */
@Composable
fun rememberSpaceWork(chat: ChatModel, space: String): PeekRead {
    pre(space.isNotEmpty()) { "a space" }
    // The discussion's id is preferred over the row's. A missing or non-UUID id means no feed is
    // followed, so the result stays Reading.
    val channelId =
        (chat.spaces.discussions[space]?.conversationId ?: chat.spaces.row(space)?.conversationId)
            ?.takeIf { ChatApi.isUuid(it) }
    // Keyed on space, so switching spaces resets the state to Reading.
    val read = remember(space) { mutableStateOf<PeekRead>(PeekRead.Reading) }
    chat.api?.let { api ->
        channelId?.let { channel ->
            FollowFeed(Pair(api, channel), FeedNews::work) {
                read.value =
                    try {
                        val snapshot = api.collaboration.snapshot(CollaborationScope.Space(channel.lowercase()))
                        if (snapshot != null) PeekRead.Read(snapshot.rows) else PeekRead.Failed
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: ChiefError) {
                        PeekRead.Failed
                    }
            }
        }
    }
    // Reading the state during composition makes callers recompose when a fetch stores a new
    // result.
    return read.value
}
