package ai.selrira.chief.places.manage

import ai.selrira.chief.contract.pre

/** A question box: its placeholder and two examples. */
class AskBar(
    val placeholder: String,
    val examples: List<String>,
) {
    init {
        // Any count other than two fails, as does a blank placeholder or example.
        pre(placeholder.isNotBlank() && examples.size == 2 && examples.all(String::isNotBlank)) {
            "a placeholder and two examples"
        }
    }
}
