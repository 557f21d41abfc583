package ai.selrira.chief.places.chat

import java.util.Comparator

/**
 * Orders menu entries by their declared order.
 */
class CardMenuEntriesSortedBy1 : Comparator<CardMenu.Entry> {
    /**
     * Menus follow declaration order, so moving an entry's declaration moves it in the menu.
     */
    override fun compare(a: CardMenu.Entry, b: CardMenu.Entry) = compareValues(a.ordinal, b.ordinal)
}
