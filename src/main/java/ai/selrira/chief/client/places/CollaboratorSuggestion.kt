package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/// One person Chief suggests asking, with the people already here they look like. Rows that do not
/// read are not kept.
data class CollaboratorSuggestion(
    val key: String,
    val line: String,
    val invite: String,
    val sub: String?,
    val same: List<Same>,
) {
    data class Same(
        val key: String,
        val label: String,
    )

    init {
        pre(isKey(key) && line.isNotEmpty() && invite.isNotEmpty()) {
            "a suggestion, with its words"
        }
    }

    companion object {
        /// A key is `c-` and thirty-two lowercase hexadecimal characters. Anything else in that
        /// field is another shape and does not count as this one.
        fun isKey(key: String): Boolean {
            // Thirty-four is the two characters of "c-" plus thirty-two hex characters. Uppercase
            // hex fails, so "c-" followed by thirty-two 'A's is rejected.
            if (key.length != 34 || !key.startsWith("c-")) return false
            return key.drop(2).all { ch -> ch in '0'..'9' || ch in 'a'..'f' }
        }

        fun of(row: JsonElement): CollaboratorSuggestion? {
            // Each required field is checked here the way init checks it. A bad row returns null
            // instead of failing the constructor.
            val key = get(row, "key").string?.takeIf { isKey(it) } ?: return null
            val line = get(row, "line").string?.takeIf { it.isNotEmpty() } ?: return null
            val invite = get(row, "invite").string?.takeIf { it.isNotEmpty() } ?: return null

            val same =
                (get(row, "same").array ?: emptyList()).mapNotNull { element ->
                    val workerKey = get(element, "key").string?.takeIf { it.isNotEmpty() && it.length <= 200 } ?: return@mapNotNull null
                    val label = get(element, "label").string?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    Same(workerKey, label)
                }

            // An empty sub becomes null, so sub is never "".
            val sub = get(row, "sub").string?.takeIf { it.isNotEmpty() }
            return CollaboratorSuggestion(key, line, invite, sub, same)
        }
    }
}
