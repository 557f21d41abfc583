/*
 * Splits one space person's conversation rows into busy and quiet lists, and checks at
 * construction that this split holds and the busy list is ordered.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacePerson
import ai.selrira.chief.contract.pre

/** One person in a space and their conversation rows. */
class TreePerson(
    val person: SpacePerson,
    val busy: List<TreeRow>,
    val quiet: List<TreeRow>,
) {
    val count: Int get() = busy.size + quiet.size

    init {
        pre(
            busy.none { it.status == TreeStatus.QUIET } &&
                quiet.all { it.status == TreeStatus.QUIET },
        ) { "busy rows go on, quiet ones don't" }
        // Ascending ageMillis counts as newest first, so ages 5 then 9 pass while 9 then 5 fail.
        pre(busy.zipWithNext().all { (a, b) -> a.ageMillis <= b.ageMillis }) {
            "busy rows newest first"
        }
    }
}
