package ai.selrira.chief.theme

import ai.selrira.chief.contract.pre

/**
 * A second action offered beside Undo. [title] says what it does, [chosenWords] what it did;
 * neither may be empty.
 */
class UndoSecond(val title: String, val chosenWords: String) {
    init {
        // An empty title or empty chosenWords fails here at construction.
        pre(title.isNotEmpty() && chosenWords.isNotEmpty()) { "a second action says what it does and what it did" }
    }
}
