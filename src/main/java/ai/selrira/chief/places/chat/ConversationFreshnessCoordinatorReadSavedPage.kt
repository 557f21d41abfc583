/*
 * Builds one ThreadPage from a saved range by turning its canonical range into a page, then
 * folding each extra segment in front of it.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationHistoryBatch
import ai.selrira.chief.client.places.ThreadPage

internal fun readSavedPage(run: ChatSavedHistory.Range): ThreadPage {
    // Every page built here gets this same flag, which is true when shared or space is set.
    val latest = run.shared != null || run.space != null
    return run.segments.fold(
        ConversationHistoryBatch(run.canonical).page(run.canonical, run.copy, latest)
    ) { combined, range ->
        val segment = ConversationHistoryBatch(range).page(range, run.copy, latest)
        // Older segment messages go in front, skipping ids already present
        val seen = combined.messages.map { it.id }.toSet()
        // The before cursor comes from the segment folded last. For example, combined ids [3,4]
        // and segment ids [1,2,3] give [1,2,3,4].
        combined.copy(
            before = segment.before,
            messages = segment.messages.filterNot { it.id in seen } + combined.messages
        )
    }
}
