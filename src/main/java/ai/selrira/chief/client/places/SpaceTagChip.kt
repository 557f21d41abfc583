package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** A tag (or an order of places) someone made in the sidebar. A chip names its
 *  places by id.
 *
 *  [id] is scope-prefixed so tags of different scopes can never collide. A
 *  missing scope, or a scope value no client knows, returns null.
 */
data class SpaceTagChip(
    val tag: String,
    val scope: SpaceTagScope,
    val spaceIds: List<String>,
) {
    init {
        pre(tag.isNotEmpty() && tag.length <= 40) { "a tag of 1 to 40 characters" }
    }

    /** The tag id: `<scope wire>:<lowercased tag>`, rebuilt here from scope + tag
     *  rather than stored.
     */
    val id: String
        get() = "${scope.wire}:${tag.lowercase()}"

    companion object {
        fun of(value: JsonElement): SpaceTagChip? {
            // A tag over 40 characters drops the chip rather than being truncated, matching init.
            val tag = ChatJson.text(value.get("tag"))?.takeIf { it.length <= 40 } ?: return null
            // The scope must equal a wire value exactly; anything else drops the chip.
            val scope = SpaceTagScope.entries
                .firstOrNull { it.wire == value.get("scope").string } ?: return null
            return SpaceTagChip(
                tag = tag,
                scope = scope,
                spaceIds = value.get("spaceIds").array?.mapNotNull(ChatJson::text).orEmpty(),
            )
        }
    }
}
