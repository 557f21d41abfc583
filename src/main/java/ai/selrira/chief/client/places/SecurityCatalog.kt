package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import kotlinx.serialization.json.JsonElement

/** The security catalog: its entries, your own entries not already among them, and the
 *  known kinds. Entries and yours are deduped by id against each other. */
public data class SecurityCatalog(
    public val entries: List<SecurityEntry>,
    /** Your entries that the catalog doesn't already hold. */
    public val yours: List<SecurityEntry>,
    /** The known kinds, in order, as (id, name) pairs, deduped by id. */
    public val kinds: List<Pair<String, String>>,
) {
    /** Whether any entry carries a pitch. */
    public val knowsNewSpaces: Boolean get() = entries.any { it.pitch != null }

    public companion object {
        public fun of(answer: JsonElement): SecurityCatalog {
            // One set is shared by entries and yours, so yours loses any id entries already holds.
            // Within each list, the first entry with an id wins.
            val seen = HashSet<String>()
            // Only a missing entries array is an error. Missing yours or kinds read as empty.
            // Unreadable entries are dropped before the check, so they never claim an id.
            val entries = (answer["entries"].array
                ?: throw ChiefError.unreadable("chief_space_security_catalog"))
                .mapNotNull { SecurityEntry.of(it) }.filter { seen.add(it.id) }
            val yours = (answer["yours"].array ?: emptyList<JsonElement>())
                .mapNotNull { SecurityEntry.of(it) }.filter { seen.add(it.id) }
            // Kinds keep their own set, so a kind id may match an entry id.
            val kindSeen = HashSet<String>()
            // A kind without both id and name is skipped. After that, the first pair for each id
            // is kept, in order.
            val kinds = (answer["kinds"].array ?: emptyList<JsonElement>()).mapNotNull { v ->
                val id = ChatJson.text(v["id"]) ?: return@mapNotNull null
                val name = ChatJson.text(v["name"]) ?: return@mapNotNull null
                id to name
            }.filter { kindSeen.add(it.first) }
            return SecurityCatalog(entries, yours, kinds)
        }
    }
}
