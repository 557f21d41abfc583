package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre

/** Labels for a message's mention and reaction actions. */
object ChatActionWords {
    /** The mention chip for one person the menu names. */
    fun mention(name: String): String {
        // A blank name is rejected, so the chip never reads just "Mention".
        pre(name.isBlank().not()) { "someone to mention, named" }
        return "Mention $name"
    }

    /** The label for everyone who reacted, [count] of them. */
    fun all(count: Int): String {
        // Zero is rejected, so the label never reads "All 0".
        pre(count >= 1) { "somebody reacted" }
        return "All $count"
    }
}
