package ai.selrira.chief.places.manage

import ai.selrira.chief.contract.pre

/**
 * One step toward something a builder has not set up anything of yet.
 */
class SetUpStep(
    val number: String,
    val title: String,
    val what: String,
    val go: String,
    val say: String,
) {
    /**
     * All five parts must be non-blank, including number, which is kept as text rather than
     * counted.
     */
    init {
        val parts = listOf(number, title, what, go, say)
        pre(parts.all { it.isNotBlank() }) { "a step says each of its parts" }
    }
}
