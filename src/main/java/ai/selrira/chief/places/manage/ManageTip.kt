package ai.selrira.chief.places.manage

import ai.selrira.chief.contract.pre
import ai.selrira.chief.shell.Place

/** The tip currently on screen: the place, and what it offers Chief. */
data class ManageTip(
    val place: Place,
    val phrase: String,
) {
    init {
        // An empty or whitespace-only phrase fails; offer skips those before building one.
        pre(phrase.isNotBlank()) { "a phrase to tell Chief" }
    }
}
