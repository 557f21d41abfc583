/*
 * Builds the labels for leaving a space and for an organization's shelf, checking each name as a
 * postcondition.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

internal object ManageWords {
    fun leave(space: String): String {
        return "Leave $space".also {
            // This runs only after the label is built, so a blank name fails as a postcondition,
            // not a precondition.
            check(ContractKind.POSTCONDITION, space.isNotBlank()) { "a space's name" }
        }
    }

    fun shelf(org: String): String {
        return "Shelf for $org".also {
            check(ContractKind.POSTCONDITION, org.isNotBlank()) { "an organization's name" }
        }
    }
}
