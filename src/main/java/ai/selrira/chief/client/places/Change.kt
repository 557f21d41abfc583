package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/**
 * What to do to one place's description: set it to a text, or clear it.
 */
sealed class Change {
    object Clear : Change()

    class Set(
        val text: String,
    ) : Change() {
        init {
            // Blank text is refused; removing a description goes through Clear instead.
            pre(text.isNotBlank()) { "a description has words" }
        }
    }
}
