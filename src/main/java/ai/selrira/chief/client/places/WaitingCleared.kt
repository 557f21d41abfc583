/*
 * Holds one recently cleared row, whose bring-back action is optional.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/** One row under "Recently cleared". */
public class WaitingCleared(
    public val id: String,
    public val title: String,
    public val who: String?,
    public val words: String,
    public val href: String?,
    public val bringBack: WaitingAction?
) {
    /**
     * Checked at construction: id, title and words must be non-empty; who and href may be null.
     */
    init {
        pre(id.isNotEmpty() && title.isNotEmpty() && words.isNotEmpty()) { "a cleared item by its id, with a title and its reason" }
    }
}
