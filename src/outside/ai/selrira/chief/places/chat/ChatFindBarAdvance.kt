package ai.selrira.chief.places.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Steps the find bar forward by one hit.
 *
 * @param search Cached search for this discussion.
 * @param chat Chat backend.
 * @param thread Open thread.
 * @param query Find-bar query field.
 * @param at Loaded-hit cursor.
 */
internal suspend fun chatFindBarAdvance(
    search: ChatMessageSearch,
    chat: ChatModel,
    effectiveDiscussion: String,
    account: Int,
    revision: Int,
    online: Boolean,
    thread: ChatThread,
    incarnation: String,
    query: MutableState<String>,
    at: MutableIntState,
) {
    // Only the +1 direction differs from chatFindBarRetreat. Shared stepping behaviour lives in
    // chatFindBarStep.
    chatFindBarStep(search, chat, effectiveDiscussion, account, revision, online, thread, incarnation, query, at, +1)
}
