package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/** A discussion thread with its name and its own tally. */
public class SpaceDiscussionTally(
    public val id: String,
    public val title: String,
    public val tally: SpaceTally,
) {
    init {
        // A draft needs both a non-empty id and a non-empty title.
        pre(id.isNotEmpty() && title.isNotEmpty()) { "a discussion has a root and a name" }
    }
}
