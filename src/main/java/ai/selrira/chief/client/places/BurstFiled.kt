package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/** Where a stretch landed: named projects, each with the basis it rests on. */
class BurstFiled(val projects: List<BurstProject>, val none: Boolean, val byPerson: Boolean) {
    init {
        // The flag must match the list: none is true exactly when projects is empty.
        pre(none == projects.isEmpty()) { "a stretch is filed under projects, or under none" }
        pre(projects.map { it.id }.toSet().size == projects.size) { "each project once" }
    }
}
