package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One of the user's own caps running in a space.
 *
 * ### Carriage
 * The cap's id, the label to say it by, who brought it, and the operations settings lists for it.
 *
 * ### Preconditions
 * The cap is named by its id and its label.
 */
public class ReachSpaceCap(
    /** The cap's id. */
    public val capId: String,
    /** The words the user knows it by. */
    public val label: String,
    /** Who brought it, when said. */
    public val broughtBy: String?,
    /** What it would do, the operations settings says about it. */
    public val operations: List<ReachOperation>,
) {
    init {
        // Only id and label are required. broughtBy may be null and operations may be empty.
        pre(capId.isNotEmpty() && label.isNotEmpty()) { "a cap by its id, with its label" }
    }

    public companion object {
        /**
         * No capId means no cap, a missing label reads as the id, and broughtBy stays null when
         * absent.
         */
        public fun of(value: JsonElement): ReachSpaceCap? =
            reachText(get(value, "capId"), 200)?.let { capId ->
                ReachSpaceCap(
                    capId = capId,
                    label = reachText(get(value, "label")) ?: capId,
                    broughtBy = reachText(get(value, "broughtBy")),
                    operations = ReachOperation.list(get(value, "operations")),
                )
            }
    }
}
