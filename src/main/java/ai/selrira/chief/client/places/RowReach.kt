package ai.selrira.chief.client.places

import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/**
 * A computer's permission as the row tells it: the words, whether it is wide, and the
 * cap behind it. Each text is cut to a bounded length.
 */
class RowReach(
    val words: String?,
    val wide: Boolean,
    /** Whether to ask first; null when the row does not say. */
    val askFirst: Boolean?,
    val capId: String?,
    val capLabel: String?,
) {
    companion object {
        /**
         * A missing element gives null texts and wide false; askFirst stays null so "not said"
         * differs from false, and the cap id is bounded at 64.
         */
        fun of(element: JsonElement?): RowReach = RowReach(
            words = OverviewRead.words(element["words"], 200),
            wide = element["wide"].bool == true,
            askFirst = element["askFirst"].bool,
            capId = OverviewRead.words(element["cap"]["id"], 64),
            capLabel = OverviewRead.words(element["cap"]["label"], 200),
        )
    }
}
