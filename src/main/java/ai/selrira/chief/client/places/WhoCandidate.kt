/*
 * Reads one candidate from JSON. An element without a non-empty string id yields null, while kind,
 * label and matchKind stay optional and are taken as they come.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

class WhoCandidate(
    val id: String,
    val kind: String?,
    val label: String?,
    val matchKind: String?,
) {
    companion object {
        fun of(value: JsonElement): WhoCandidate? {
            val id = get(value, "id").string?.takeIf { it.isNotEmpty() } ?: return null
            return WhoCandidate(
                id = id,
                kind = get(value, "kind").string,
                label = get(value, "label").string,
                matchKind = get(value, "matchKind").string,
            )
        }
    }
}
