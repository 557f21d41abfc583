package ai.selrira.chief.theme

import ai.selrira.chief.contract.pre

/** A way to start: its icon, title, words and the action that opens it. */
class StartWay(
    val icon: ChiefIcon,
    val title: String,
    val words: String,
    val open: () -> Any?,
) {
    init {
        // A blank title or blank words are rejected when the way is built.
        pre(title.length > 0 && words.length > 0) { "a way to start says what it is" }
    }
}
