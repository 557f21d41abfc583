package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatSearchHit

/**
 * Activates one result by revealing its row.
 *
 * @param hit Selected search hit.
 * @param thread Open thread.
 * @param chat Chat backend.
 */
internal suspend fun chatFindBarReveal(hit: ChatSearchHit, thread: ChatThread, chat: ChatModel) {
    // The helper takes thread and chat before hit.
    chatFindBarRevealHit(thread, chat, hit)
}
