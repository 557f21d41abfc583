package ai.selrira.chief.client.places

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

/** Show a parent card, then the cards that roll into it — one flat pass carrying a flag for
 *  whether a card is nested, so the screen keeps the order and indents the nested ones.
 *  A card whose parent is missing from the list counts as top-level.
 */
fun withStreams(items: List<BoardItem>): List<Pair<BoardItem, Boolean>> {
    val ids = items.map { it.id.lowercase() }.toSet()
    val out = mutableListOf<Pair<BoardItem, Boolean>>()
    for (item in items) {
        val parent = item.parentItem
        // A card naming itself as parent is top-level; parentItem is matched against lowercased
        // ids unchanged.
        if (parent == null || !ids.contains(parent) || parent == item.id.lowercase()) {
            out.add(item to false)
            for (child in items) {
                if (child !== item && child.parentItem == item.id.lowercase()) {
                    out.add(child to true)
                }
            }
        }
    }
    return out.also {
        // A card nested under a nested card, or a repeated id, breaks the count and fails this
        // check.
        check(ContractKind.POSTCONDITION, it.size == items.size) { "every item once" }
    }
}
