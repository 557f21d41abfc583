package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/** The words the card presents itself with — contracted, so no rendering mistakes them. */
internal object EditAgentWords {
    /** The verb for a vacant seat: "Add scout to design". */
    fun addTo(
        name: String,
        space: String,
    ): String {
        pre(name.isNotEmpty() && space.isNotEmpty()) { "an agent and a space, by name" }
        return "Add $name to $space"
    }

    /** The name over an occupied seat: "scout in design". */
    fun title(
        name: String,
        space: String,
    ): String {
        pre(name.isNotEmpty() && space.isNotEmpty()) { "an agent and a space, by name" }
        return "$name in $space"
    }

    /** The verb that takes the agent out of a space. */
    fun takeOut(space: String): String {
        pre(space.isNotEmpty()) { "a space, by name" }
        return "Take it out of $space"
    }

    /** The question names the people it is put to. */
    @Suppress("ReturnCount")
    fun question(
        people: List<String>,
        space: String,
    ): String {
        // Blank names are dropped first, so ["", " "] counts as no names.
        val names = people.filter { it.isNotBlank() }
        val subject: String =
            when {
                names.isEmpty() -> "people here"
                names.size == 1 -> names[0]
                // Two or three names: ["a","b","c"] gives "a, b and c". Four or more collapse to
                // the space and a count.
                names.size <= 3 -> names.dropLast(1).joinToString(", ") + " and " + names.last()
                else -> "everyone in $space (${names.size} people)"
            }
        val sentence = "What can $subject ask it to do here?"
        // Every branch of the subject feeds one template ending in "?", so this holds for any
        // input.
        check(ContractKind.POSTCONDITION, sentence.endsWith("?")) { "a question" }
        return sentence
    }
}
