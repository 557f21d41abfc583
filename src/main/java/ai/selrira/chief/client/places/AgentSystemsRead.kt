package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * What one `agent.systemsRead` read says: this cycle's keys, and each level's organizing sentence.
 */
class AgentSystemsRead(
    val keys: List<SystemKey>,
    val levels: List<SystemLevelInfo>,
    val setups: List<SystemSetup> = emptyList(),
    val looked: List<SystemLook> = emptyList(),
) {
    init {
        // Duplicate key ids fail construction, so callers must drop repeats before building.
        pre(keys.map { it.keyId }.toSet().size == keys.size) { "each key once" }
        // Levels must match the enum entries exactly, in declaration order; levelsOf always yields
        // that list.
        pre(levels.map { it.level } == AgentSystemLevel.entries.toList()) {
            "each level once, in order"
        }
    }

    companion object {
        /** Nothing known yet: every level shows its fallback, no key auditions. */
        val NONE: AgentSystemsRead =
            AgentSystemsRead(
                keys = emptyList(),
                levels = levelsOf(element = null, keys = emptyList()),
            )

        /**
         * Fill every level, preferring the label the read wrote before its sentence and falling back
         * to the brief's level words and then the level's fallback. Stable order every time.
         */
        fun levelsOf(
            element: JsonElement?,
            keys: List<SystemKey>,
        ): List<SystemLevelInfo> {
            val built =
                AgentSystemLevel.entries.map { level ->
                    val said = OverviewRead.words(get(element, level.raw), 600)
                    // the label is what comes before ": " in the read's sentence
                    val sentence =
                        said
                            ?.substringBefore(": ", "")?.trim()
                            ?.takeIf { it.isNotEmpty() && it.length <= 60 }
                    // Takes the first agent at this level across all keys, in key order, so
                    // earlier keys win.
                    val briefed =
                        keys.flatMap { it.agents }.firstOrNull { it.level == level }?.levelWords
                    // "Planning: sort the week" gives label "Planning". A sentence without ": "
                    // gives an empty label, so the brief's words or the fallback win.
                    SystemLevelInfo(
                        level = level,
                        words = sentence ?: briefed ?: level.fallback,
                        help = said,
                    )
                }
            check(ContractKind.POSTCONDITION, built.map { it.level } == AgentSystemLevel.entries.toList()) {
                "each level once, in order"
            }
            return built
        }
    }
}
