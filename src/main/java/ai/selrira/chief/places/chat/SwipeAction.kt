package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre

/**
 * One swipe action on a row: the words written across it, how it reads, and
 * what it does.
 */
class SwipeAction(
    val words: String,
    val tone: SwipeTone,
    val act: suspend () -> Unit,
) {
    init {
        // Empty words are refused at construction, so every action carries a label.
        pre(words.isNotEmpty()) { "an action says what it does" }
    }
}
