package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * The Agents page read — `chief-agents-page/v1`.
 *
 * Malformed rows drop while the page still shows. Every list is bounded
 * in number and keeps each agent or computer once.
 */
class AgentsOverview(
    val attention: List<AgentsAttention>,
    val yourChief: YourChief?,
    val computers: List<ComputerView>,
    val quietComputers: List<ComputerView>,
    val jobs: List<AgentRowView>,
    val apps: List<AgentRowView>,
    val notSeen: List<AgentRowView>,
    val pausedAll: Boolean,
    val gaps: List<String>,
    val computersLabel: String,
) {
    init {
        // of() falls back to "Computers" when the label is unreadable.
        pre(computersLabel.isNotEmpty()) { "the computers have a label" }
    }

    /** Jobs, apps, not-running rows and the rows connected to each computer, as one list. */
    val rows: List<AgentRowView>
        get() = jobs + apps + notSeen + (computers + quietComputers).flatMap { it.alsoConnected }

    /** Every computer the page names, active and quiet. */
    val allComputers: List<ComputerView>
        get() = computers + quietComputers

    companion object {
        fun of(value: JsonElement?): AgentsOverview? {
            // A missing or different schema returns null, so a page of another shape is never read
            // as a partial one.
            if (value["schema"]?.string != "chief-agents-page/v1") return null
            val computers = computers(value["computers"])
            // Each list is cut to its cap before malformed entries drop, so fewer than the cap may
            // survive. For example, 25 attention entries with 3 bad ones among the first 20 leave
            // 17.
            val overview = AgentsOverview(
                attention = (value["attention"]?.array ?: emptyList())
                    .take(20)
                    .mapNotNull { AgentsAttention.of(it) },
                yourChief = YourChief.of(value["yourChief"]),
                computers = computers,
                quietComputers = computers(value["quietComputers"]),
                jobs = rows(value["jobs"]),
                apps = rows(value["apps"]),
                notSeen = rows(value["notSeen"]),
                pausedAll = value["pausedAll"]?.bool == true,
                gaps = (value["gaps"]?.array ?: emptyList())
                    .take(20)
                    .mapNotNull { OverviewRead.words(it, 1000) },
                computersLabel = OverviewRead.words(value["computersLabel"], 60) ?: "Computers",
            )
            // computers() already drops device ids that match ignoring case, so the exact ids are
            // distinct here too. This check covers only the active list, not quietComputers.
            post(overview.computers.map { it.deviceId }.toSet().size == overview.computers.size) {
                "each computer once"
            }
            return overview
        }

        /** Agent rows, each agent once by its ref. */
        fun rows(value: JsonElement?): List<AgentRowView> =
            (value?.array ?: emptyList())
                .take(1000)
                .mapNotNull { AgentRowView.of(it) }
                .distinctBy { it.ref }

        /** Computers, each device once regardless of case. */
        fun computers(value: JsonElement?): List<ComputerView> =
            (value?.array ?: emptyList())
                .take(200)
                .mapNotNull { ComputerView.of(it) }
                .distinctBy { it.deviceId.lowercase() }
    }
}
