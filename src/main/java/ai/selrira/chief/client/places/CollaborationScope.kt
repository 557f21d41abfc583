package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The scope of a collaboration view: the whole fleet, one shared
 * conversation, or one cap.
 */
sealed class CollaborationScope {
    /** The whole-fleet view. */
    data object Fleet : CollaborationScope()

    /** One shared-conversation thread. */
    data class Space(val sharedId: String) : CollaborationScope() {
        /**
         * Building a Space directly with a non-UUID fails this precondition, so of() checks the ID
         * first and throws ChiefError instead.
         */
        init {
            pre(ChatApi.isUuid(sharedId)) { "an actual shared conversation UUID" }
        }
    }

    /** One cap; its ID must match the space ID pattern. */
    data class Cap(val capId: String) : CollaborationScope() {
        init {
            pre(spaceIdPattern.matches(capId)) { "an actual cap ID" }
        }
    }

    /** This scope as a JSON object for the wire. */
    val wire: JsonObject
        get() = when (this) {
            // The keys written here are the ones of() reads back.
            Fleet -> ChiefJson.objectOf("kind" to "fleet")
            is Space -> ChiefJson.objectOf(
                "kind" to "space",
                "sharedId" to sharedId,
            )
            is Cap -> ChiefJson.objectOf(
                "kind" to "cap",
                "capId" to capId,
            )
        }

    companion object {
        @Throws(ChiefError::class)
        fun of(value: JsonElement?): CollaborationScope {
            // An unknown or absent kind is unreadable. Space IDs are lowercased, so the same UUID
            // in any letter case gives equal scopes. Cap IDs keep their case.
            return when (value["kind"].string) {
                "fleet" -> Fleet
                "space" -> Space(
                    value["sharedId"].string?.takeIf { ChatApi.isUuid(it) }?.lowercase()
                        ?: throw ChiefError.unreadable("collaboration scope"),
                )
                "cap" -> Cap(
                    value["capId"].string?.takeIf { spaceIdPattern.matches(it) }
                        ?: throw ChiefError.unreadable("collaboration scope"),
                )
                else -> throw ChiefError.unreadable("collaboration scope")
            }
        }
    }
}
