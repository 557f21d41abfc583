/*
 * Reads a verification answer from JSON into a Verification. Coverage and dependencies become text
 * lines, work becomes one summary string, and traces become BehaviorTrace values.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

data class Verification(
    val ok: Boolean,
    val executionId: String?,
    val versionId: String?,
    val specHash: String?,
    val coverage: List<String>,
    val dependencies: List<String>,
    val traces: List<BehaviorTrace>,
    val work: String?,
) {
    companion object {
        /**
         * Returns null when "ok" does not read as a boolean; other parts that are absent become
         * null or empty lists.
         */
        fun of(answer: JsonElement): Verification? {
            val ok = answer.get("ok").bool ?: return null
            // Each coverage entry becomes "id: status", taking the status as a string, else as a
            // boolean, else as its raw JSON text, so {"a": true} gives "a: true".
            val coverage = (answer.get("coverage").obj ?: emptyMap())
                .map { (id, status) ->
                    "$id: ${status.string ?: status.bool?.toString() ?: status.toString()}"
                }
            // Dependencies without a readable capId are dropped and a missing versionId shows as
            // "?", so capId c1 with coverage full and no version gives "cap c1 → version ?
            // (full)".
            val deps = (answer.get("dependencies").array ?: emptyList()).mapNotNull { dep ->
                val id = ChatJson.text(dep.get("capId")) ?: return@mapNotNull null
                val version = ChatJson.text(dep.get("versionId")) ?: "?"
                val mode = dep.get("coverage").string?.let { " ($it)" } ?: ""
                "cap $id → version $version$mode"
            }
            // Work is summed up only when it is an object: steps 3 and durationMs 40 give "3
            // steps, 40 ms", and with no counts it gives null rather than an empty string.
            val workObj: JsonElement? = answer.get("work") as? JsonObject
            val work = workObj?.let {
                listOfNotNull(
                    it.get("steps").int?.let { n -> "$n steps" },
                    it.get("calls").int?.let { n -> "$n calls" },
                    it.get("durationMs").int?.let { n -> "$n ms" },
                ).joinToString(", ").takeIf { s -> s.isNotEmpty() }
            }
            return Verification(
                ok = ok,
                executionId = answer.get("executionId").string,
                versionId = ChatJson.text(answer.get("checked").get("versionId")),
                specHash = answer.get("checked").get("specHash").string,
                coverage = coverage,
                dependencies = deps,
                traces = (answer.get("traces").array ?: emptyList()).mapNotNull { BehaviorTrace.of(it) },
                work = work,
            )
        }
    }
}
