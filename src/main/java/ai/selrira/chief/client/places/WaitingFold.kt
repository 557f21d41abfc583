package ai.selrira.chief.client.places

import java.time.Instant

/** Several waiting items of one group shown folded as one, with actions for all of them. */
class WaitingFold(
    val id: String,
    val kind: String,
    val who: WaitingWho,
    val title: String,
    val oldestAt: Instant?,
    val itemIds: List<String>,
    val actions: List<WaitingAction>,
    /** The owner reviews them one by one. */
    val review: Boolean,
) {
    /** The fold over only the [kept] items, or null when none of its items is kept. */
    fun narrowed(kept: Set<String>): WaitingFold? {
        val left = itemIds.filter { it in kept }
        if (left.isEmpty()) return null
        return if (left.size == itemIds.size) this
        else WaitingFold(id, kind, who, title, oldestAt, left, actions, review)
    }
}
