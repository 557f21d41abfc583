package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.pre

/**
 * The ask an agent puts when it needs your hands: the words to show, what the unlock is for,
 * and the change it asks to make.
 */
class OwnHandsAsk(
    val words: OwnHandsWords,
    val reason: String,
    /** the change the ask is for */
    val apply: () -> Any?,
) {
    init {
        // A reason is required when the ask is built; apply is only stored, never called here.
        pre(reason.isNotEmpty()) { "the unlock says what it is for" }
    }
}
