/*
 * Holds one pickable chip as plain data plus its onClick callback, with the fields checked once
 * when the chip is built.
 */
package ai.selrira.chief.theme

import ai.selrira.chief.contract.pre

/**
 * A chip with a title and optional count, icon, description and pill; [onClick]
 * runs when it is picked.
 *
 * Never empty: a chip with no title fails on creation, as do a negative count
 * and an empty pill.
 */
class ManageChip(
    val title: String,
    val count: Int? = null,
    val selected: Boolean = false,
    val icon: ChiefIcon? = null,
    val described: String? = null,
    val pill: String? = null,
    val onClick: () -> Unit,
) {
    init {
        pre(title.isNotEmpty()) { "a chip says what it shows" }
        // Zero is a valid count and only negatives fail; a null pill passes but an empty one
        // fails.
        pre(count == null || count >= 0) { "a count is not negative" }
        pre(pill == null || pill.isNotEmpty()) { "a pill has a word" }
    }
}
