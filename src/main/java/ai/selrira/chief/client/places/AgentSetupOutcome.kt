package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** A setup result read from the server: its message and one allowed
  * action link. */
data class AgentSetupOutcome(
    val failed: Boolean,
    val message: String,
    val path: String,
    val label: String,
) {
    internal companion object {
        // A review link with its change id, optionally to the first run.
        private val review = Regex(
            """^/agents/add/review/[0-9A-HJKMNP-TV-Z]{26}[?]change=[0-9A-HJKMNP-TV-Z]{26}(?:#first-run)?${'$'}""",
        )

        fun from(body: JsonElement?): AgentSetupOutcome? {
            // Any field that is missing or out of its allowed set gives null rather than a partial
            // outcome.
            val status = body?.get("status")?.string?.takeIf { it in setOf("failed", "applied") }
                ?: return null
            val message = body["message"]?.string?.takeIf {
                it.isNotEmpty() && it.length <= 2000
            } ?: return null
            val path = body["href"]?.string?.takeIf { review.matches(it) } ?: return null
            val label = body["label"]?.string?.takeIf {
                it in setOf("Fix setup", "Open first run", "View setup")
            } ?: return null
            // Only the "failed" status sets failed; "applied" clears it.
            return AgentSetupOutcome(status == "failed", message, path, label)
        }
    }
}
