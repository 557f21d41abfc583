/*
 * Holds one request between two people in a space, parsed from JSON by of. of returns null when
 * id, spaceId or what can't be read as text, and gives every other field a fallback, null or an
 * empty list. The raw status stays private, so callers only learn whether the request is still
 * waiting. The init checks run for every construction, including those made by of.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** A request in a space from one person to another; it stays waiting until it is decided. */
data class SpaceRequest(
    val id: String,
    val spaceId: String,
    val discussionId: String?,
    val from: SpacePersonRef,
    val fromAgentName: String?,
    val to: SpacePersonRef,
    val what: String,
    val why: String?,
    val can: List<String>,
    val cannot: List<String>,
    val until: Instant?,
    private val status: String,
    val offerCapId: String?,
    val offerTitle: String?,
    val createdAt: Instant?,
    val mayDecide: Boolean,
    val mayWithdraw: Boolean,
) {
    /**
     * Fails construction through pre when the id, the space id or the asked-for text is empty.
     */
    init {
        pre(id.isNotEmpty() && spaceId.isNotEmpty()) { "a request in a space" }
        pre(what.isNotEmpty()) { "a request says what it asks" }
    }

    /**
     * Any status other than exactly "waiting" counts as decided, and of supplies "waiting" when
     * the status field is missing.
     */
    val waiting: Boolean get() = status == "waiting"

    companion object {
        fun of(value: JsonElement): SpaceRequest? {
            val id = ChatJson.text(value["id"]) ?: return null
            val spaceId = ChatJson.text(value["spaceId"]) ?: return null
            val what = ChatJson.text(value["what"]) ?: return null
            // Only object-shaped "offer" and "from.agent" entries are read.
            val offer = value["offer"]?.takeIf { it.obj != null }
            // A non-object agent entry is dropped here, the same as a missing one.
            val fromAgent = value["from"]["agent"]?.takeIf { it.obj != null }
            // A missing from or to falls back to SpacePersonRef.someone, and can and cannot skip
            // entries that aren't text. mayDecide and mayWithdraw are true only for a boolean
            // true, so a missing flag denies the action.
            return SpaceRequest(
                id = id,
                spaceId = spaceId,
                discussionId = ChatJson.text(value["discussionId"]),
                from = SpacePersonRef.of(value["from"]) ?: SpacePersonRef.someone,
                fromAgentName = ChatJson.text(fromAgent["name"]),
                to = SpacePersonRef.of(value["to"]) ?: SpacePersonRef.someone,
                what = what,
                why = ChatJson.text(value["why"]),
                can = (value["can"].array ?: emptyList()).mapNotNull { ChatJson.text(it) },
                cannot = (value["cannot"].array ?: emptyList()).mapNotNull { ChatJson.text(it) },
                until = ChatJson.date(value["until"]),
                status = ChatJson.text(value["status"]) ?: "waiting",
                offerCapId = ChatJson.text(offer["capId"]),
                offerTitle = ChatJson.text(offer["title"]),
                createdAt = ChatJson.date(value["createdAt"]),
                mayDecide = value["mayDecide"].bool == true,
                mayWithdraw = value["mayWithdraw"].bool == true,
            )
        }
    }
}
