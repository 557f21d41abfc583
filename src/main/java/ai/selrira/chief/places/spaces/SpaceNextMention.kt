package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.pre

/** One mention waiting for one space. */
public data class SpaceNextMention(
    val space: String,
    val choice: SpaceMentionChoice,
) {
    init {
        // Every mention must name a space; an empty name breaks the contract.
        pre(space.isNotEmpty()) { "a mention waits for one space" }
    }
}
