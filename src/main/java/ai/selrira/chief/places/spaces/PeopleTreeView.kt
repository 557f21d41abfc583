package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.pre

/** The people tree: its rows and how many of their busy rows are working, checked once here. */
class PeopleTreeView(
    /** the rows of the tree, one per person */
    val people: List<TreePerson>,
    /** how many of the busy rows are working */
    private val working: Int,
) {
    init {
        // The working count can't exceed the busy rows summed over every person.
        pre(working in 0..people.sumOf { it.busy.size }) { "the working are among the busy rows" }
        // People are compared by id, so two rows for one id are rejected.
        pre(people.map { it.person.id }.toSet().size == people.size) { "each person once" }
    }
}
