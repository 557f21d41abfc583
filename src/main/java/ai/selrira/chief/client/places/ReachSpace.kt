package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One of the user's shared spaces.
 *
 * ### Carriage
 * The space's id, its name, what it shares of yours, what it contributes back, the caps running
 * there, and the connections the user hasn't let it see.
 *
 * ### Preconditions
 * Identified by its id, named, and its caps and its withholding each listed once.
 */
public class ReachSpace(
    /** The space's id. */
    public val spaceId: String,
    /** The space's name. */
    public val name: String,
    /** What it reads of yours. */
    public val asks: String?,
    /** What it contributes back. */
    public val posts: String?,
    /** The caps running there. */
    public val caps: List<ReachSpaceCap>,
    /** The user's connections the user hasn't let this space see. */
    public val withheld: List<ReachWithheld>,
) {
    init {
        pre(AgentSpace.isId(spaceId) && name.isNotEmpty()) { "a space by its id, with its name" }
    }

    public companion object {
        public fun of(value: JsonElement): ReachSpace? {
            val spaceId = reachText(get(value, "spaceId"), 200) ?: return null
            // The id is checked here as well as in init, so a malformed id yields null instead of
            // reaching the init precondition.
            if (!AgentSpace.isId(spaceId)) return null

            // Unlike a cap, a space has no fallback for its name, so without one the whole space
            // is dropped.
            val name = reachText(get(value, "name")) ?: return null

            // Each cap once, in the order it was named, bounded.
            val capIds = mutableSetOf<String>()
            val caps =
                reachRows(get(value, "caps"), 100)
                    .mapNotNull { ReachSpaceCap.of(it) }
                    .filter { capIds.add(it.capId) }

            // Withheld rows are kept once per capId, first one wins. This set is separate from the
            // caps set, so one capId can appear both among caps and withheld.
            val withheldIds = mutableSetOf<String>()
            val withheld =
                reachRows(get(value, "withheld"), 100)
                    .mapNotNull { ReachWithheld.of(it) }
                    .filter { withheldIds.add(it.capId) }

            return ReachSpace(
                spaceId = spaceId,
                name = name,
                asks = reachText(get(value, "asks")),
                posts = reachText(get(value, "posts")),
                caps = caps,
                withheld = withheld,
            )
        }
    }
}
