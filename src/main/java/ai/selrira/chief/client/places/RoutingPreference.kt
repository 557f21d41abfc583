package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One routing preference: work in [repository] runs on the computer [deviceId], with
 * [harness] when one is named. Reading it keeps the row limit and the allowed harness words.
 */
class RoutingPreference(
    val repository: String,
    val deviceId: String,
    val harness: String?,
) {
    companion object {
        fun listOf(answer: JsonElement): List<RoutingPreference> {
            // A missing or non-array preferences field reads as no routes.
            val routes = answer["preferences"].array ?: return emptyList()
            // At most 50 rows are read, and a repository name is at most 300 characters.
            val list = routes.take(50).mapNotNull { route ->
                route["repository"].string?.let { repository ->
                    route["deviceId"].string?.takeIf { AgentsPlaceApi.isUuid(it) }
                        ?.takeIf { repository.length <= 300 }
                        ?.let { deviceId ->
                            val harness = route["harness"].string?.takeIf { it in HARNESSES }
                            // An unknown harness word becomes null without dropping the row, and
                            // lowercasing makes one id read the same in any case.
                            RoutingPreference(repository, deviceId.lowercase(), harness)
                        }
                }
            }
            // The 50 are taken before filtering, so dropped rows still count toward them.
            check(ContractKind.POSTCONDITION, list.size <= 50) { "a bounded list" }
            return list
        }

        /**
         * Repository "app", harness "claude", computer "Desk" gives "app work runs with Claude
         * Code on Desk"; empty repository, no harness gives "Any work runs on Desk".
         */
        fun words(p: RoutingPreference, computer: String): String {
            pre(computer.isNotEmpty()) { "a computer's name" }
            val work = if (p.repository.isEmpty()) "Any work" else "${p.repository} work"
            val using = p.harness?.let { "with ${HARNESSES[it]} " }.orEmpty()
            return "$work runs ${using}on $computer"
        }

        val HARNESSES = mapOf(
            "codex" to "Codex",
            "claude" to "Claude Code",
            "kimi" to "Kimi",
            "opencode" to "OpenCode",
            "antigravity" to "Antigravity",
            "muse" to "Muse",
        )
    }
}
