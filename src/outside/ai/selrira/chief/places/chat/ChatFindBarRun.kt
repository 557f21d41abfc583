package ai.selrira.chief.places.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Runs the search for the current [query], or steps forward when hits are already loaded.
 *
 * @param search Cached search for this discussion.
 * @param chat Chat backend.
 * @param query Find-bar query field.
 * @param listOpen Result-list open flag (opens when several hits match).
 * @param at Loaded-hit cursor.
 */
internal suspend fun chatFindBarRun(
    search: ChatMessageSearch,
    chat: ChatModel,
    query: MutableState<String>,
    listOpen: MutableState<Boolean>,
    effectiveDiscussion: String,
    account: Int,
    revision: Int,
    online: Boolean,
    thread: ChatThread,
    incarnation: String,
    at: MutableIntState,
) {
    // With no loaded hits and a blank query there is nothing to search or step through.
    if (search.hits.isEmpty() && chatFindBarQueryText(query).isBlank()) return
    // Loaded hits are not searched again. The list closes and the cursor moves forward one.
    if (search.hits.isNotEmpty()) {
        setChatFindBarListOpen(listOpen, false)
        chatFindBarAdvance(search, chat, effectiveDiscussion, account, revision, online, thread, incarnation, query, at)
        return
    }
    search.run(chat, chatFindBarQueryText(query))
    // Several hits open the list so one can be picked instead of jumping.
    if (search.hits.size > 1) {
        setChatFindBarListOpen(listOpen, true)
        return
    }
    // Exactly one hit jumps straight to it. Zero hits leave the list and cursor unchanged.
    if (search.hits.isNotEmpty()) {
        chatFindBarAdvance(search, chat, effectiveDiscussion, account, revision, online, thread, incarnation, query, at)
    }
}
