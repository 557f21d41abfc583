package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One of the user's connections a space was not let see.
 *
 * ### Carriage
 * The connection's id, the label to say it by, and why when said.
 *
 * ### Preconditions
 * The connection is named by its id and its label.
 */
public class ReachWithheld(
    /** The connection, by its id. */
    public val capId: String,
    /** The words the user knows it by. */
    private val label: String,
    /** Why it is out of reach, said the once. */
    private val why: String?,
) {
    /**
     * With label "Mail" and why "paused", words() gives "Mail (paused)"; with no why, just "Mail".
     */
    init {
        pre(capId.isNotEmpty() && label.isNotEmpty()) { "a cap by its id, with its label" }
    }

    /** The label with the reason behind it, when there is one to carry. */
    public fun words(): String = if (why != null) "$label ($why)" else label

    public companion object {
        /**
         * Dropped when reachText gives no capId; a missing label falls back to the id.
         */
        public fun of(value: JsonElement): ReachWithheld? =
            reachText(get(value, "capId"), 200)?.let { capId ->
                ReachWithheld(
                    capId = capId,
                    label = reachText(get(value, "label")) ?: capId,
                    why = reachText(get(value, "why")),
                )
            }
    }
}
