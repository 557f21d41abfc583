package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.OrgHoldings
import ai.selrira.chief.client.places.WorkOrg
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/** Wording for the account page's org rows and invites. */
object OrgsWords {
    val COLORS: List<String> = listOf("sky", "clay", "sage", "plum", "rose", "gold", "slate", "sand")

    /** A row's secondary line. */
    fun rowLine(org: WorkOrg, peopleCount: Int?, holds: OrgHoldings): String {
        // Personal orgs skip role and people; a null count drops just that part.
        val head = when {
            org.personal -> "Just you"
            peopleCount != null -> listOfNotNull(
                if (org.admin) "Admin" else "Member",
                counted(peopleCount, "person", "people"),
            ).joinToString(" · ")
            else -> if (org.admin) "Admin" else "Member"
        }
        // Example: admin, 3 people, 1 space, 0 connections gives "Admin · 3 people · 1 space · 0
        // connections".
        return listOf(head, counted(holds.spaces, "space", "spaces"), counted(holds.connections, "connection", "connections"))
            .joinToString(" · ")
    }

    fun counted(n: Int, one: String, many: String): String {
        pre(n >= 0) { "a whole count" }
        return "$n ${if (n == 1) one else many}"
    }

    /**
     * Split a typed invite list into clean addresses — commas, semicolons,
     * newlines and spaces all separate entries, duplicates collapse, and at
     * most 50 are kept.
     */
    fun emails(typed: String): List<String> {
        // Pieces without '@' or outside 3–254 characters, including empties from doubled
        // separators, drop out; distinct runs before take, so repeats never use up the 50.
        val found = typed.split(',', ';', '\n', ' ')
            .map { it.trim() }
            .filter { it.length in 3..254 && '@' in it }
            .distinct()
            .take(50)
        check(ContractKind.POSTCONDITION, found.size <= 50) { "at most 50" }
        return found
    }
}
