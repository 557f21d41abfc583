package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.getString

import kotlinx.serialization.json.JsonElement

class WhoCandidate(
    val id: String,
    val kind: String?,
    val label: String?,
    val matchKind: String?,
) {
    companion object {
        fun of(value: JsonElement): WhoCandidate? {
            // An absent or empty id drops the candidate, while kind, label and matchKind just stay
            // null when absent.
            val id = getString(get(value, "id"))?.takeIf { it.isNotEmpty() } ?: return null
            return WhoCandidate(
                id = id,
                kind = getString(get(value, "kind")),
                label = getString(get(value, "label")),
                matchKind = getString(get(value, "matchKind")),
            )
        }
    }
}
