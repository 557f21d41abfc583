package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.getArray
import ai.selrira.chief.client.getInt
import ai.selrira.chief.client.getString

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
            // The id is the only required field. Without it the entity is dropped.
            val id = getString(element["id"]) ?: return null
            // Aliases come from each item's "aliasValue", and items lacking one are skipped.
            // distinctArtifacts is read from inside "mentionCounts".
            return EntityProfile(
                id = id,
                userSummary = getString(element["userSummary"]),
                aliases = getArray(element["aliases"]).orEmpty().mapNotNull { getString(it["aliasValue"]) },
                distinctArtifacts = getInt(element["mentionCounts"]["distinctArtifacts"]),
            )
        }
    }
}
