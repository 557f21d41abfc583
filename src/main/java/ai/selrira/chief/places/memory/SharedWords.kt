package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.GrantedCap
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

/** The words under a capability: who granted it, what they say about it, then what it covers. */
object SharedWords {
    fun from(cap: GrantedCap): String {
        // Null parts drop out, and an empty covers list becomes null, so no stray separator
        // appears.
        val phrase = listOf(
            "From ${cap.from.name} (${cap.from.org})",
            cap.whereWords,
            cap.covers.joinToString(" · ").ifEmpty { null },
        ).filterNotNull().joinToString(" · ")
        check(ContractKind.POSTCONDITION, phrase.contains(cap.from.name)) { "names who granted it" }
        return phrase
    }

    /** Title first, what it lets you do second, the date when it stops last. */
    fun does(cap: GrantedCap): String {
        val ops = cap.operations.joinToString(", ") { op -> op.name }
        val does = buildString {
            append(cap.title)
            // With no operations, no colon follows the title.
            if (ops.isNotEmpty()) append(": ").append(ops)
            // Only the first ten characters of expiresAt are shown; a null expiry adds nothing.
            cap.expiresAt?.take(10)?.let { date ->
                append(" · ").append("until $date")
            }
        }
        check(ContractKind.POSTCONDITION, does.startsWith(cap.title)) { "the title first" }
        return does
    }
}
