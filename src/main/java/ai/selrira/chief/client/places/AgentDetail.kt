package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.client.isNull
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/// One agent, opened: the agent object plus the sections the detail answer
/// carries beside it (rules, runs, grant, where, managed, caps, reading, adopt,
/// reach). Normally built through [of].
class AgentDetail(
    /// The agent object, verbatim.
    val agent: JsonElement,
    /// The answer's `rules` — the standing words used when the agent carries no
    /// pre-split `standingWords`.
    private val rules: List<JsonElement>?,
    /// The answer's `runs` — preferred over the agent's `recentCycles` when non-empty.
    private val runs: List<JsonElement>?,
    /// The answer's `grant`, null when absent or valued-null.
    val grant: JsonElement?,
    /// The answer's `where` — where its runs can come from.
    private val placement: JsonElement?,
    /// The answer's `managed`, null when absent or valued-null.
    internal val managedValue: JsonElement?,
    /// The answer's `caps`, null when absent or valued-null.
    internal val capsValue: JsonElement?,
    /// The answer's `reading`, null when absent or valued-null.
    internal val readingValue: JsonElement?,
    /// The answer's `adopt`, null when absent or valued-null.
    private val adoptValue: JsonElement?,
    /// The answer's `reach`, null when absent or valued-null.
    internal val reachValue: JsonElement?
) {

        /// `budgets.configured` as a lookup by budget key (snake-cased) → cap.
        /// Negative caps are left out.
        val limits: Map<String, Int>
            get() = get(get(agent, "budgets"), "configured").obj
                ?.entries
                ?.mapNotNull { (key, value) ->
                    value.int?.takeIf { it >= 0 }?.let { AgentsPlaceApi.snake(key) to it }
                }
                ?.toMap()
                ?: emptyMap()

        /// `profile.spec.lead`, falling back to `spec.run.implementer`, split into
        /// (harness, model, variant). Anything up to a first `=` is dropped, the
        /// harness loses an `@…` or `=…` tail, and missing parts read as "".
        val leadParts: Triple<String, String, String>
            get() {
                val spec = get(get(agent, "profile"), "spec")
                val raw = get(spec, "lead").string
                    ?: get(get(spec, "run"), "implementer").string ?: ""
                // Only the first `=` splits, so "main=claude@2:opus:fast" keeps
                // "claude@2:opus:fast"; any later `=` stays in the name until the harness step
                // trims it.
                val name = if (raw.contains("=")) raw.split("=", limit = 2)[1] else raw
                val parts = name.split(":")
                // split always yields at least one element, so parts[0] exists even for "", which
                // gives ("", "", ""). Segments past the third are dropped.
                val harness = parts[0].substringBefore('@').substringBefore('=')
                val model = parts.getOrNull(1) ?: ""
                val variant = parts.getOrNull(2) ?: ""
                return Triple(harness, model, variant).also {
                    // Holds by construction: the harness is cut before any `=`, and the model is a
                    // single `:`-split segment, so it cannot hold a `:`.
                    check(ContractKind.POSTCONDITION, !it.first.contains("=") && !it.second.contains(":")) {
                        "the lead in parts"
                    }
                }
            }

        /// Where its runs can come from, decoded from `placement`.
        val runsWhere: AgentWhere?
            get() = AgentWhere.of(placement)

        /// The agent's `id`, falling back to `agentId`.
        val id: String?
            get() = get(agent, "id").string ?: get(agent, "agentId").string

        val slug: String?
            get() = get(agent, "slug").string

        /// Why the agent exists, put through [AgentsPlaceApi.words].
        val purpose: String?
            get() = AgentsPlaceApi.words(get(agent, "purpose").string)

        val status: String?
            get() = get(agent, "status").string

        /// Why the agent is in its status, put through [AgentsPlaceApi.words].
        val statusWhy: String?
            get() = AgentsPlaceApi.words(get(agent, "statusWhy").string)

        val revision: Int?
            get() = get(agent, "revision").int

        /// The revision the owner last adopted, null unless it is at least 1.
        val adoptRevision: Int?
            get() = get(adoptValue, "revision").int?.takeIf { it >= 1 }

        /// The schedule in words: `cadence.words`, falling back to `scheduleWords`,
        /// put through [AgentsPlaceApi.words].
        val schedule: String?
            get() = AgentsPlaceApi.words(
                get(get(agent, "cadence"), "words").string ?: get(agent, "scheduleWords").string
            )

        val progress: AgentProgress?
            get() = AgentProgress.of(get(agent, "progress"))

        /// The running cycle, null when `liveCycle` is absent.
        val liveRun: AgentRun?
            get() {
                // A valued-null `liveCycle` is not filtered here, unlike the sections in [of]; it
                // reaches AgentRun.of as is.
                val live = get(agent, "liveCycle")
                return if (live != null) AgentRun.of(live) else null
            }

        /// Today's cycle count against its cap, null when none.
        val runsToday: AgentBudgetUse?
            get() = budgetUse("cycles")

        /// Today's use of the budget [kind] from `budgets.today`: null unless `used`
        /// is present and `cap` positive; a negative use reads as 0.
        fun budgetUse(kind: String): AgentBudgetUse? {
            // A missing level anywhere along budgets, today and [kind] gives null here, and the
            // `used` lookup then returns null.
            val budget = get(get(get(agent, "budgets"), "today"), kind)
            val used = get(budget, "used").int ?: return null
            // A zero or negative cap counts as no cap, so a returned cap is always at least 1.
            // Example: cap 0 with used 3 gives null.
            val cap = get(budget, "cap").int?.takeIf { it > 0 } ?: return null
            // Only the low end is clamped: used -2 with cap 5 gives (0, 5), while used 7 with cap
            // 5 stays (7, 5).
            return AgentBudgetUse(maxOf(0, used), cap)
        }

        val cadence: AgentCadence?
            get() = AgentCadence.of(get(agent, "cadence"))

        /// Whether peers also wake it; true when `wakeByPeers` is absent.
        val wakeByPeers: Boolean
            get() = get(agent, "wakeByPeers").bool ?: true

        /// What the agent waits on, put through [AgentsPlaceApi.words].
        val waitReason: String?
            get() = AgentsPlaceApi.words(get(agent, "waitReason").string)

        /// The owner's standing words, as text.
        val standingWords: List<String>
            get() = ownerRules.map { it.text }

        /// The owner's standing words: the pre-split `standingWords.owner` when
        /// present, else the owner's entries of `rules`.
        val ownerRules: List<AgentRule>
            get() = get(get(agent, "standingWords"), "owner").array
                ?.mapNotNull { AgentRule.of(it, ownerStanding = true) }
                ?: (rules ?: emptyList())
                    .mapNotNull { AgentRule.of(it, ownerStanding = false) }
                    .filter { it.byOwner }

        /// The notes agents left: the pre-split `standingWords.agents` when
        /// present, else the entries of `rules` not written by the owner.
        val agentNotes: List<AgentRule>
            get() = get(get(agent, "standingWords"), "agents").array
                ?.mapNotNull { AgentRule.of(it, ownerStanding = false) }
                ?: (rules ?: emptyList())
                    .mapNotNull { AgentRule.of(it, ownerStanding = false) }
                    .filter { !it.byOwner }

        /// The recent runs: the answer's `runs` when non-empty, else the agent's
        /// `recentCycles`, else none. Deduped by run id, order kept.
        val recentRuns: List<AgentRun>
            get() {
                // An empty `runs` counts as absent, so `runs: []` with three `recentCycles` yields
                // those three; the two sources are never merged.
                val reading = runs?.takeIf { it.isNotEmpty() }
                    ?: get(agent, "recentCycles").array ?: emptyList()
                // The set is fresh on each read, so dedupe spans one result only. Entries that
                // AgentRun.of rejects are gone before the dedupe.
                val seen = HashSet<String>()
                // add returns false for a repeated id, so the first occurrence wins and later ones
                // are dropped.
                return reading.mapNotNull { AgentRun.of(it) }
                    .filter { seen.add(it.id) }
            }

        /// Whether [reference] names this agent, ignoring case: a UUID must match
        /// the id; anything else, minus a leading `@`, may match the slug or the id.
        fun answers(reference: String): Boolean {
            val lower = reference.lowercase()
            // The UUID test sees the reference before the `@` is stripped, so "@" plus a UUID
            // takes the slug-or-id path instead.
            if (AgentsPlaceApi.isUuid(reference)) return id?.lowercase() == lower
            // Example: "@Ops" becomes "ops" and matches a slug "OPS" or "ops".
            val t = lower.removePrefix("@")
            return slug?.lowercase() == t || id?.lowercase() == t
        }

        companion object {
            /// The harness ids a run can be started with.
            val RUN_HARNESS_IDS: List<String> = listOf("claude", "codex")

            /// Builds the detail from a detail answer; null when the answer has no
            /// `agent` object. Valued-null sections read as absent.
            fun of(answer: JsonElement): AgentDetail? {
                // An `agent` that is present but not an object, valued null included, also gives
                // null.
                val agent = get(answer, "agent") as? JsonObject ?: return null
                return AgentDetail(
                    agent = agent,
                    rules = get(answer, "rules").array,
                    runs = get(answer, "runs").array,
                    grant = get(answer, "grant")?.takeIf { !it.isNull },
                    placement = get(answer, "where")?.takeIf { !it.isNull },
                    managedValue = get(answer, "managed")?.takeIf { !it.isNull },
                    capsValue = get(answer, "caps")?.takeIf { !it.isNull },
                    readingValue = get(answer, "reading")?.takeIf { !it.isNull },
                    adoptValue = get(answer, "adopt")?.takeIf { !it.isNull },
                    reachValue = get(answer, "reach")?.takeIf { !it.isNull },
                )
            }
        }
    }
