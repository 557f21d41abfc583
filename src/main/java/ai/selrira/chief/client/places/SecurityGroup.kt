package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/** A titled group of security rows; rows are kept once per id, first one wins. */
data class SecurityGroup(
    val id: String,
    val title: String,
    val note: String?,
    val rows: List<SecurityRow>,
) {
    companion object {
        fun of(value: JsonElement): SecurityGroup? {
            // A group with no title is dropped, since the title is also the fallback id.
            val title = ChatJson.text(value["title"]) ?: return null
            val seen = LinkedHashSet<String>()
            val rows = (value["rows"].array ?: emptyList())
                .mapNotNull { SecurityRow.of(it) }
                .filter { seen.add(it.id) }
            return SecurityGroup(
                // Without an id the title stands in for it.
                id = ChatJson.text(value["id"]) ?: title,
                title = title,
                note = ChatJson.text(value["note"]),
                rows = rows,
            )
        }
    }
}
