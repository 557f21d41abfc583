package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One of the user's own connections, in the words settings gave for it.
 *
 * ### Carriage
 * The cap's id, the label to say it by, what state it is in, why when said, and its operations.
 *
 * ### Preconditions
 * The cap is named by its id and its label; its state is one settings names, and anything it does
 * not name is said to be unavailable.
 */
public class ReachOwnCap(
    /** The cap's id. */
    public val capId: String,
    /** The words the user knows it by. */
    public val label: String,
    /** What state it is in. */
    public val state: String,
    /** Why it is in that state, when said. */
    public val why: String?,
    /** What it would do, the operations settings says about it. */
    public val operations: List<ReachOperation>,
) {
    init {
        pre(capId.isNotEmpty() && label.isNotEmpty()) { "a cap by its id, with its label" }
        // Anything built by of meets this, because of turns a missing or unknown state into
        // unavailable. A direct caller must pass one of STATES.
        pre(state in STATES) { "on, off or unavailable" }
    }

    public companion object {
        /**
         * The states a cap can be in, as settings names them. Anything else is not a state and said to be unavailable.
         */
        public val STATES: Set<String> = setOf("on", "off", "unavailable")

        /**
         * Dropped when reachText gives no capId. A missing label reads as the id, and a missing
         * why stays null.
         */
        public fun of(value: JsonElement): ReachOwnCap? =
            reachText(get(value, "capId"), 200)?.let { capId ->
                val state =
                    get(value, "state").string?.takeIf { it in STATES }
                        ?: "unavailable"

                // Operations come already trimmed to one per name, in the order named, at most
                // 100.
                ReachOwnCap(
                    capId = capId,
                    label = reachText(get(value, "label")) ?: capId,
                    state = state,
                    why = reachText(get(value, "why")),
                    operations = ReachOperation.list(get(value, "operations")),
                )
            }
    }
}
