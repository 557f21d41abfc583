/*
 * Phrases what an agent may use: one cap by its title, or a count of more than one further cap.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.pre

internal object GiveAccessWords {
    fun canUse(title: String): String {
        pre(title.isNotEmpty()) { "the cap, by its title" }
        return "It can use $title."
    }

    fun canUseMore(i: Int): String {
        pre(i > 1) { "more than one cap" }
        return "It can use $i more caps."
    }
}
