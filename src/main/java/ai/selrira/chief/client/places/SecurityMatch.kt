/*
 * Turns one JSON comparison answer into a SecurityMatch through a single factory, reading each key
 * separately so that a missing key affects only its own field.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/**
 * How an entry compares with the current posture. The entry, `exact` and `near` are only set
 * when the entry has both an id and a name.
 */
data class SecurityMatch(
    val entryId: String?,
    val entryName: String?,
    val exact: Boolean,
    val near: Boolean,
    val differences: List<String>,
    val closestId: String?,
    val closestDifferences: Int,
) {
    companion object {
        fun of(element: JsonElement?): SecurityMatch {
            val id = ChatJson.text(element["entry"]?.get("id"))
            val name = ChatJson.text(element["entry"]?.get("name"))
            // An entry with an id but no name, or a name but no id, counts as no entry: both
            // strings are dropped, and exact and near are forced false even when the answer sets
            // them true.
            val named = id != null && name != null
            // Differences and the closest entry are read whatever named is, and array items that
            // do not read as text are left out of differences.
            return SecurityMatch(
                entryId = if (named) id else null,
                entryName = if (named) name else null,
                exact = named && element["exact"].bool == true,
                near = named && element["near"].bool == true,
                differences = (element["differences"].array ?: emptyList())
                    .mapNotNull { ChatJson.text(it) },
                closestId = ChatJson.text(element["closest"]?.get("id")),
                closestDifferences = ChatJson.count(element["closest"]?.get("differences")),
            )
        }
    }
}
