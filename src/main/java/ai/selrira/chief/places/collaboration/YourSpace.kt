package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.places.SpaceBoardPage
import ai.selrira.chief.client.places.CollaborationParticipant
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/** The Collaboration page's your-space section, from the person's own board page plus
 *  the fleet: what is being worked on, ready to be worked on, waiting, and done, with
 *  the participants at work on each of the space's items, newest first. */
fun yourSpaceUnderWay(page: SpaceBoardPage, fleet: List<CollaborationParticipant>, now: Long): YourSpaceSection {
    // Guarantees the spaceId!! below cannot throw; a shared board or one without an id is
    // rejected.
    pre(page.personal && page.spaceId != null) { "the person's own space, by its id" }
    val items = page.items
    // Participants with no board item, or whose item id is not among these lowercased ids, are
    // dropped.
    val onItems = items.map { it.id.lowercase() }.toSet()
    val working = fleet
        .filter { it.boardItem?.id?.let { id -> id in onItems } == true }
    val workByItem = mutableMapOf<String, MutableList<CollaborationParticipant>>()
    // Iterating newest first keeps each item's list newest first; the !! holds because the filter
    // kept only participants with a board item.
    for (who in UnderWayWords.newestFirst(working, now)) {
        workByItem.getOrPut(who.boardItem!!.id) { mutableListOf() }.add(who)
    }
    // Items in any other state appear in no list, and the two waiting states share one.
    val section = YourSpaceSection(
        spaceId = page.spaceId!!,
        now = items.filter { it.state == "held" },
        ready = items.filter { it.state == "open" },
        waiting = items.filter { it.state == "needs_person" || it.state == "asking" },
        done = items.filter { it.state == "done" },
        work = workByItem,
    )
    // At most, not exactly, because unlisted states are left out.
    check(
        ContractKind.POSTCONDITION,
        section.now.size + section.ready.size + section.waiting.size + section.done.size <= items.size,
    ) { "each item once" }
    return section
}
