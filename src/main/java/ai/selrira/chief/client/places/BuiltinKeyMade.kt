package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** What the server made, read out of its answer. */
public class BuiltinKeyMade(
    public val label: String,
    public val url: String,
    public val pastCeiling: List<String>,
) {
    public companion object {
        /** Null when the answer lacks a label or a URL. */
        public fun of(answer: JsonElement): BuiltinKeyMade? {
            // An empty label or URL counts as missing, so the whole answer is refused.
            val label = answer["label"].string?.takeIf { it.isNotEmpty() } ?: return null
            val url = answer["url"].string?.takeIf { it.isNotEmpty() } ?: return null
            // A missing pastCeiling gives an empty list. Entries that getString cannot read are
            // dropped.
            val ceiling = answer["pastCeiling"].array?.mapNotNull { it.string } ?: emptyList()
            return BuiltinKeyMade(label = label, url = url, pastCeiling = ceiling)
        }
    }
}
