package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import java.time.Instant

/** The change the brain confirms after a pause change.
 *
 *  @property spaceId the place to freeze or free.
 *  @property paused whether work there is on hold.
 *  @property pausedAt when work was put on hold, when it was.
 */
data class SpaceAgentsPause(
    val spaceId: String,
    val paused: Boolean,
    val pausedAt: Instant?,
) {
    init {
        pre(spaceId.isNotEmpty()) { "a space by its id" }
        // A resumed place never carries a time; of() reads pausedAt only when paused, and an
        // unreadable date stays null.
        pre(paused || pausedAt == null) { "only a pause has a time" }
    }

    companion object {
        /** Read a pause reply, rejecting one that names a place other than the one asked about. */
        fun of(answer: JsonElement, spaceId: String): SpaceAgentsPause? {
            // A reply with no spaceId is accepted; one naming another place, compared ignoring
            // case, is rejected.
            val grantedFor =
                ChatJson.text(answer["spaceId"])?.equals(spaceId, ignoreCase = true) ?: true
            if (!grantedFor) return null
            val paused = answer["paused"].bool ?: return null
            return SpaceAgentsPause(
                spaceId = spaceId,
                paused = paused,
                pausedAt = if (paused) ChatJson.date(answer["pausedAt"]) else null,
            )
        }
    }
}
