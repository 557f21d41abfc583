package ai.selrira.chief.places.world

import ai.selrira.chief.client.places.WorldItem

import java.util.Locale

// Orders world items by title, ignoring case.
class WorldGroupTitleComparator : Comparator<WorldItem> {
    /**
     * Locale.ROOT keeps the order independent of device language, and titles differing only in
     * case compare equal.
     */
    override fun compare(first: WorldItem, second: WorldItem): Int =
        compareValues(first.title.lowercase(Locale.ROOT), second.title.lowercase(Locale.ROOT))
}
