package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.places.WaitingFold
import ai.selrira.chief.client.places.WaitingItem
import ai.selrira.chief.contract.post

/**
 * The page as it stands, read off one snapshot: items that share a fold
 * render as one entry, the rest rest singly.
 *
 * @param key the entry's key, taken from the item or fold id.
 */
sealed class WaitingEntry(val key: String) {

    /** One waiting item, resting alone. */
    class One(val item: WaitingItem) : WaitingEntry(item.id)

    /**
     * One entry for the items a fold names.
     *
     * @param fold the fold.
     * @param items the fold's members present on the page, in the fold's order.
     */
    class Folded(val fold: WaitingFold, val items: List<WaitingItem>) : WaitingEntry("fold:${fold.id}")

    companion object {
        /** Every item once, in the page's order. */
        fun of(rows: List<WaitingItem>, folds: List<WaitingFold>): List<WaitingEntry> {
            val byId = rows.associateBy { it.id }
            // An item belongs to the first fold that names it; ids not on the
            // page are skipped.
            val foldOf = HashMap<String, WaitingFold>()
            for (fold in folds) {
                for (member in fold.itemIds) {
                    if (byId.containsKey(member) && member !in foldOf) foldOf[member] = fold
                }
            }
            val seen = HashSet<String>()
            val entries = mutableListOf<WaitingEntry>()
            for (item in rows) {
                val fold = foldOf[item.id]
                when {
                    fold == null -> entries.add(One(item))
                    // seen.add is true only for a fold's first member in page order, so the whole
                    // fold's entry sits there. With rows a, b, c and a fold naming c, a, the
                    // entries are Folded [c, a], then One b.
                    seen.add(fold.id) -> entries.add(
                        Folded(
                            fold,
                            fold.itemIds.mapNotNull { id ->
                                byId[id].takeIf { foldOf[id] === fold }
                            },
                        ),
                    )
                    // a later member: its fold's entry holds it already.
                }
            }
            // Every item appears once, somewhere.
            post(entries.sumOf { if (it is Folded) it.items.size else 1 } == rows.size) { "every item once" }
            return entries
        }
    }
}
