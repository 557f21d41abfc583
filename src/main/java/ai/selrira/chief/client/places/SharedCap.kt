package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.get

import kotlinx.serialization.json.JsonElement

/**
 * The place a granted capability names, as the grant carries it.
 *
 * Nothing in it identifies the person who shared it.
 */
class SharedCap(
    val capId: String,
    val label: String,
    /** What kind of thing was shared; "folder" when the grant does not say. */
    val kind: String,
    val folders: List<String>,
) {
    companion object {
        fun of(value: JsonElement): SharedCap? {
            // A grant whose capId or label words gives nothing for is skipped entirely, while a
            // missing kind only falls back.
            val capId = OverviewRead.words(value["capId"], 64) ?: return null
            val label = OverviewRead.words(value["label"], 200) ?: return null
            // A missing kind is read as a folder.
            val kind = OverviewRead.words(value["kind"], 20) ?: "folder"
            // Only the first 50 folder entries are read and unreadable ones are dropped, so fewer
            // may remain; a missing list gives none.
            val folders = (value["folders"].array ?: emptyList())
                .take(50)
                .mapNotNull { OverviewRead.words(it, 1_000) }
            return SharedCap(capId, label, kind, folders)
        }
    }
}
