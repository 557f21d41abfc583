/*
 * Parses one page of a collaboration list read. It throws ChiefError.unreadable when a required
 * field is missing or when the counts, overflow flag and cursor contradict each other.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import kotlinx.serialization.json.JsonElement

data class CollaborationResourceRead(
    val complete: Boolean,
    val knownTotal: Int,
    val remaining: Int,
    val overflow: Boolean,
    val next: String?
) {
    companion object {
        fun of(value: JsonElement?): CollaborationResourceRead {
            val complete = value["complete"].bool
                ?: throw ChiefError.unreadable("chief_collaboration_list")
            // Missing counts default to -1, so the range check below rejects them instead of
            // treating them as zero.
            val knownTotal = value["knownTotal"].int ?: -1
            val remaining = value["remaining"].int ?: -1
            val overflow = value["overflow"].bool
                ?: throw ChiefError.unreadable("chief_collaboration_list")
            val next = value?.optionalWord("nextCursor", 16_000)
            // A complete read must have nothing remaining, no overflow and no cursor. For example,
            // knownTotal 10 with remaining 3 is accepted only when complete is false.
            if (
                knownTotal !in 0..4096 ||
                remaining !in 0..knownTotal ||
                next == "" ||
                (complete && (remaining != 0 || overflow || next != null))
            ) {
                throw ChiefError.unreadable("chief_collaboration_list")
            }
            return CollaborationResourceRead(complete, knownTotal, remaining, overflow, next)
        }
    }
}
