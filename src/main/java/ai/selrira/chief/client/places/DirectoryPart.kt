package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/**
 * One part as it stands in a parent card: its discussion, its [title] and
 * its [tally].
 */
data class DirectoryPart(
    val discussionId: String,
    val title: String,
    val tally: SpaceTally,
) {
    init {
        // Both id and title must be non-empty; the tally is not checked.
        pre(discussionId.isNotEmpty() && title.isNotEmpty()) { "a part, by its id and title" }
    }
}
