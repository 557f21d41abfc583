/*
 * Turns a JSON element into an EntityProfile, requiring only an id and treating every other field
 * as optional.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

/** An entity: its id, summary, aliases and how many distinct artifacts mention it. */
class EntityProfile(
    val id: String,
    val userSummary: String?,
    val aliases: List<String>,
    val distinctArtifacts: Int?,
) {
    companion object {
        fun of(element: JsonElement?): EntityProfile? {
            // Without a string id the element yields null, however complete its other fields are.
            val id = element["id"].string ?: return null
            // Aliases keep only entries whose aliasValue reads as a string, and the artifact count
            // comes from the nested mentionCounts object.
            return EntityProfile(
                id = id,
                userSummary = element["userSummary"].string,
                aliases = element["aliases"].array.orEmpty().mapNotNull { it["aliasValue"].string },
                distinctArtifacts = element["mentionCounts"]["distinctArtifacts"].int,
            )
        }
    }
}
