package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * A board item together with the Space it lives in, and whether that Space is personal.
 */
class RunBoardItem(
    /** The Space this item lives in: a 26-character ULID-style id. */
    val spaceId: String,
    /** Whether this Space is a personal one. */
    val personal: Boolean,
    val item: BoardItem,
) {
    init {
        pre(SPACE.matches(spaceId)) { "a Space id" }
    }

    companion object {
        /**
         * Exactly 26 uppercase digits or letters, excluding I, L, O and U.
         */
        @JvmField
        val SPACE = Regex("^[0-9A-HJKMNP-TV-Z]{26}$")

        fun of(element: JsonElement?): RunBoardItem? {
            element ?: return null
            element.obj ?: return null
            // A missing or malformed spaceId returns null here instead of reaching the init check.
            val spaceId = get(element, "spaceId").string?.takeIf { SPACE.matches(it) } ?: return null
            val rawItem = get(element, "item")?.takeIf { it.obj != null } ?: return null
            val item = BoardItem.of(rawItem) ?: return null
            // A missing or non-boolean personal field counts as not personal.
            return RunBoardItem(spaceId, get(element, "personal").bool == true, item)
        }
    }
}
