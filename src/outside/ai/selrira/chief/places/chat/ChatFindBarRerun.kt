package ai.selrira.chief.places.chat

import androidx.compose.runtime.MutableState

/**
 * Re-runs the current query with the search's third flag set.
 *
 * @param search Cached search for this discussion.
 * @param chat Chat backend.
 * @param query Find-bar query field.
 */
internal suspend fun chatFindBarRerun(
    search: ChatMessageSearch,
    chat: ChatModel,
    query: MutableState<String>,
) {
    // Unlike chatFindBarRun, this searches even with hits loaded or a blank query.
    search.run(chat, chatFindBarQueryText(query), true)
}
