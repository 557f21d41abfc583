package ai.selrira.chief.places.manage

import ai.selrira.chief.contract.pre

/**
 * One step toward something a builder has not set up anything of yet.
 */
class SetUpStep(
    badge: String,
    label: String,
    explanation: String,
    action: String,
    example: String,
) {
    val number: String = badge
    val title: String = label
    val what: String = explanation
    val go: String = action
    val say: String = example

    /**
     * All five parts must be non-blank, including number, which is kept as text rather than
     * counted.
     */
    init {
        val parts = listOf(number, title, what, go, say)
        pre(parts.all { it.isNotBlank() }) { "a step says each of its parts" }
    }
}
