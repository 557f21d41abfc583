package ai.selrira.chief.client.places

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

class ProjectShareSpace(
    val id: String,
    val name: String,
    private val people: List<String>,
    /** At least people.size, and at least one. */
    val count: Int,
) {
    init {
        pre(SpacesApi.isId(id) && name.isNotEmpty()) { "a space has an id and a name" }
        // A space always holds its maker, so count is at least one even when nobody is named.
        pre(count >= maxOf(1, people.size)) { "as many people as it names, and at least one" }
    }

    /** The row's one-line answer to "who". */
    val line: String get() {
        val shown = people.take(3)
        // Named people and a count of 7 read as "A, B, C and 4 more".
        val more = count - shown.size
        // With no one named, a count of 1 reads "Just you" and 4 reads "4 people".
        return (
            if (shown.isEmpty()) if (count == 1) "Just you" else "$count people"
            else shown.joinToString(", ") + if (more > 0) " and $more more" else ""
        ).also { check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "a line for the row" } }
    }

    companion object {
        /** A space just made: named, and only its maker in it. */
        fun made(id: String, name: String): ProjectShareSpace = ProjectShareSpace(
            id = id,
            name = name,
            people = emptyList(),
            count = 1,
        ).also {
            check(ContractKind.POSTCONDITION, it.id == id && it.count == 1) { "the new space, just them" }
        }

        /** A member's name without a trailing parenthesised part; null when blank. */
        fun memberName(member: String): String? = member.trim().ifEmpty { null }?.let {
            // "Ann Lee (guest)" gives "Ann Lee"; open > 0 keeps a name that is only "(guest)".
            val open = it.lastIndexOf(" (")
            if (it.endsWith(")") && open > 0) {
                // If nothing is left before the bracket, the whole trimmed name is kept.
                it.substring(0, open).trim().ifEmpty { it }
            } else {
                it
            }
        }
    }
}
