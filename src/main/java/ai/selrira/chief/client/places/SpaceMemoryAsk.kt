package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.isNull
import ai.selrira.chief.contract.pre

import java.time.Instant

import kotlinx.serialization.json.JsonElement

/** An ask to remember a space: the agent that asks, the scope it wants, what it
 *  already holds, and what it would newly add.
 *
 *  @param id The ask's id.
 *  @param spaceId The space the agent wants.
 *  @param spaceName Its name.
 *  @param agentName The asking agent.
 *  @param scope What the ask wants remembered.
 *  @param current What the agent already holds, when it is a delta.
 *  @param adds What this ask would newly add.
 *  @param status The ask state.
 *  @param lapsed True when the ask lapsed.
 *  @param askedAt When it was asked.
 *  @param requiresWebReview True when the ask needs review on the web.
 */
data class SpaceMemoryAsk(
    val id: String,
    val spaceId: String,
    val spaceName: String,
    val agentName: String,
    val scope: MemoryScope,
    val current: MemoryScope?,
    val adds: MemoryScope,
    val status: String,
    val lapsed: Boolean,
    val askedAt: Instant?,
    val requiresWebReview: Boolean,
) {
    init {
        // Status must be non-empty; of supplies "waiting" when the answer has none.
        pre(id.isNotEmpty() && spaceId.isNotEmpty() && spaceName.isNotEmpty() && status.isNotEmpty()) {
            "an ask, and its space"
        }
    }

    /** True when this ask waits on an answer, live (not lapsed). */
    val waiting: Boolean get() = status == "waiting" && !lapsed

    companion object {
        /** Parses the ask in an answer, or null without its id, space or scope.
         *
         * @param answer The answer holding "ask".
         */
        fun of(answer: JsonElement): SpaceMemoryAsk? {
            val ask = get(answer, "ask")
            // Only id, spaceId and a parsable scope are required; without any of them there is no
            // ask. Every other field falls back.
            val id = ChatJson.text(get(ask, "id")) ?: return null
            val spaceId = ChatJson.text(get(ask, "spaceId")) ?: return null
            val scope = MemoryScope.of(get(ask, "scope")) ?: return null
            // A missing "adds" becomes an empty MemoryScope, so adds is never null, while current
            // stays null when absent. A missing status reads as "waiting", so such an ask counts
            // as waiting unless lapsed. The projectContexts check reads the raw scope JSON, not
            // the parsed scope.
            return SpaceMemoryAsk(
                id = id,
                spaceId = spaceId,
                spaceName = ChatJson.text(get(ask, "spaceName")) ?: "A space",
                agentName = ChatJson.text(get(ask, "agentName")) ?: "An agent of yours",
                scope = scope,
                current = MemoryScope.of(get(ask, "current")),
                adds = MemoryScope.of(get(ask, "adds")) ?: MemoryScope(),
                status = ChatJson.text(get(ask, "status")) ?: "waiting",
                lapsed = get(ask, "lapsed").bool == true,
                askedAt = ChatJson.date(get(ask, "askedAt")),
                // A review, or project contexts in the scope, take the ask to web review.
                requiresWebReview = !isNull(get(ask, "review")) ||
                    !isNull(get(get(ask, "scope"), "projectContexts")),
            )
        }
    }
}
