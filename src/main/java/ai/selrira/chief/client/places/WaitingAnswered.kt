/*
 * Describes one answered waiting item, with an optional answer, time, link and undo.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre
import java.time.Instant

class WaitingAnswered(
    val id: String,
    val title: String,
    val answer: String?,
    val at: Instant?,
    val href: String?,
    val undo: WaitingAction?,
) {
    init {
        // Construction requires a non-empty id and title.
        pre(id.isNotEmpty() && title.isNotEmpty()) { "an answered item by its id, with a title" }
    }
}
