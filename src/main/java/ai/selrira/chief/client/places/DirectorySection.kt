package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One header and the rows underneath it: a key, an optional name and sort,
 * and the archivable keys it groups, in order. `unplaced` counts how many
 * of those rows are not placed.
 */
class DirectorySection(
    val key: DirectorySectionKey,
    /** The header's name, if it has one. */
    val name: String? = null,
    val sort: DirectorySort? = null,
    /** This section's rows in order, each an archivable key, each once. */
    val rows: List<String>,
    val unplaced: Int = 0,
    /** The "Chief" marker: Chief leads this section. */
    val leadsWithChief: Boolean = false,
) {
    init {
        // of() filters repeated rows, so every parsed section passes this check.
        pre(rows.toSet().size == rows.size) { "each row once" }
        // unplaced counts rows within this section, so it cannot exceed rows.size; of() caps it
        // there.
        pre(unplaced in 0..rows.size) { "unplaced rows among its rows" }
    }

    /**
     * Rows compare in order, so the same rows in another order make a different section.
     */
    override fun equals(other: Any?) = this === other || other is DirectorySection &&
        key == other.key && name == other.name && sort == other.sort &&
        rows == other.rows && unplaced == other.unplaced &&
        leadsWithChief == other.leadsWithChief

    /**
     * Built from exactly the fields equals compares; a field added to one must go into the other.
     */
    override fun hashCode() = ((((key.hashCode() * 31 + (name?.hashCode() ?: 0)) * 31 +
        (sort?.hashCode() ?: 0)) * 31 + rows.hashCode()) *
        31 + unplaced.hashCode()) * 31 + leadsWithChief.hashCode()

    override fun toString() =
        "DirectorySection(key=$key, name=$name, sort=$sort, rows=$rows, unplaced=$unplaced, " +
            "leadsWithChief=$leadsWithChief)"

    companion object {
        /** One wire section, or null when its key is not a known one.
         *  Rows that are not archivable keys, and repeated rows, are
         *  dropped. */
        fun of(value: JsonElement): DirectorySection? {
            // add returns false for a repeat, so the filter keeps each row's first place. Repeats
            // still count toward the 2000 taken.
            val seenRows = linkedSetOf<String>()
            // A missing or unknown section key drops the whole section, rows and all.
            val key = DirectorySectionKey.of(ChatJson.text(get(value, "section")))
                ?: return null
            // Only the first 2000 rows are read; repeats keep their first place.
            val rows =
                (get(value, "rows").array ?: emptyList())
                    .take(2000)
                    .mapNotNull { element ->
                        element.string
                            ?.takeIf {
                                // Rows over 80 characters are dropped before the archivable check.
                                it.length <= 80 &&
                                    DirectoryRows.archivable(it)
                            }
                    }
                    .filter { seenRows.add(it) }
            // The name is cut to 40 characters. leadsWithChief holds only for a wire true, so a
            // missing or non-boolean "chief" reads as false.
            return DirectorySection(
                key = key,
                name =
                    ChatJson.text(get(value, "name"))?.take(
                        40,
                    ),
                sort = get(value, "sort").string?.let { DirectorySort.of(it) },
                rows = rows,
                // Never more unplaced rows than rows.
                unplaced = ChatJson.count(get(value, "unplaced")).coerceAtMost(rows.size),
                leadsWithChief = get(value, "chief").bool == true,
            )
        }
    }
}
