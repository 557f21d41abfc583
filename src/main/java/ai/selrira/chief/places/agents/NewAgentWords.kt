package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * The settled words the New agent screen shows: the idea chips and the voice result.
 */
object NewAgentWords {

    /** The ideas offered as chips: a label and the words it fills in. */
    val CHIPS: List<Pair<String, String>> = listOf(
        "Daily summary" to "Every weekday at 6pm, summarize what happened today and post it in my space.",
        "Inbox helper" to "Check my email every morning at 8am, flag urgent threads, and draft replies for my approval.",
    )

    /** The source line for an agent found on a computer. */
    fun foundOn(computer: String): String {
        pre(computer.isNotBlank()) { "a computer, by its name" }
        return "Found on $computer"
    }

    /**
     * The item's own words, trimmed and with the first letter capitalised.
     */
    fun asks(said: String): String {
        val words = said.trim().replaceFirstChar { it.uppercase() }
        check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words" }
        return words
    }
}
