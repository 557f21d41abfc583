package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/**
 * A line of text with the tone it is shown in. An empty line is rejected.
 */
data class RunLine(
    /** The line's text. Non-empty. */
    val text: String,
    val tone: RunTone,
) {
    init {
        // Only emptiness is checked, so whitespace-only text still passes.
        pre(text.isNotEmpty()) { "a line says something" }
    }
}
