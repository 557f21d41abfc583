package ai.selrira.chief.theme

import ai.selrira.chief.contract.pre

/** One link: the words it shows and what opening it does. */
class FootLink(val words: String, val open: () -> Unit) {
    /**
     * Precondition: the words must not be empty, so every link shows text.
     */
    init { pre(words.isNotEmpty()) { "a link says where it goes" } }
}
