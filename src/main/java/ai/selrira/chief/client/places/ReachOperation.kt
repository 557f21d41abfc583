package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One operation a cap offers, as the settings says it.
 *
 * ### Carriage
 * An operation is an id, the words settings says about it, and whether it touches data.
 */
public class ReachOperation(
    /** The operation's id. */
    public val name: String,
    /** What the operation does, said once. */
    private val summary: String?,
    /** Whether the operation changes data, not only reads it. */
    public val changesData: Boolean,
) {
    /**
     * Only the name is required; a missing summary leaves words falling back to the name.
     */
    init {
        pre(name.isNotEmpty()) { "an operation has a name" }
    }

    /** The words settings gave, when it gave any, and the bare name otherwise. */
    public val words: String
        get() = summary ?: name

    public companion object {
        /**
         * Null when reachText gives no name under its 200 bound, so list drops that row. A missing
         * changesData reads as true.
         */
        public fun of(value: JsonElement): ReachOperation? =
            reachText(get(value, "name"), 200)?.let { name ->
                ReachOperation(
                    name = name,
                    summary = reachText(get(value, "summary")),
                    // A cap that left it out is not read back as read-only.
                    changesData = get(value, "changesData").bool ?: true,
                )
            }

        /**
         * The operations settings named, in the order it named them. A repeated name is kept once, and the list
         * is bounded.
         *
         * ### Postconditions
         * Every operation the answer carries is listed once.
         */
        public fun list(element: JsonElement?): List<ReachOperation> {
            val seen = mutableSetOf<String>()
            // Rows are parsed before the duplicate filter, so an unreadable row never claims a
            // name. The first readable operation with a name wins, and later repeats are dropped.
            val operations =
                reachRows(element, 100)
                    .mapNotNull { of(it) }
                    .filter { seen.add(it.name) }

            // The bound relies on reachRows giving no more than the 100 rows asked for, since
            // mapNotNull and filter only remove rows.
            check(ContractKind.POSTCONDITION, operations.size <= 100 && operations.map { it.name }.toSet().size == operations.size) { "each operation once, bounded" }

            return operations
        }
    }
}
