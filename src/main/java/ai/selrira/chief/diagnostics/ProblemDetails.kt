package ai.selrira.chief.diagnostics

import ai.selrira.chief.client.JourneyHeaders
import ai.selrira.chief.client.JourneyReporter
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * What Chief can say about a failure, assembled from the journey ledger:
 * the request that failed and the last journey that succeeded.
 */
data class ProblemDetails(
    val requestId: String?,
    val lastSuccessfulJourney: String?,
) {
    /** The shareable payload: fixed fields only, no free text. */
    fun payload(): JsonObject = buildJsonObject {
        // Constant values, so the payload carries no text that came from the failure itself.
        put("step", "diagnostics")
        put("next", "inspect_report")
        requestId?.let { put("requestId", it) }
        lastSuccessfulJourney?.let { put("lastSuccessfulJourney", it) }
    }

    /** Copyable text for the clipboard and for a support thread. */
    fun text(reportId: String?, client: String = JourneyHeaders.client()): String = buildList {
        add("Chief $client")
        add("Step: diagnostics")
        requestId?.let { add("Request ID: $it") }
        lastSuccessfulJourney?.let { add("Last successful step: $it") }
        // Always present, even when there is no report ID to share.
        add("Next action: Share this report ID with support")
        reportId?.let { add("Report ID: $it") }
    }.joinToString("\n")

    companion object {
        fun current(): ProblemDetails {
            val recent = JourneyReporter.recent()
            // Any outcome other than "ok" counts as a failure. The two lookups are independent, so
            // the failure and the success need not belong to the same journey.
            val failure = recent.firstOrNull { it.outcome != "ok" }
            val lastOk = recent.firstOrNull { it.outcome == "ok" }
            return ProblemDetails(failure?.requestId, lastOk?.journey)
        }

        /** Rebuild from a received payload. */
        fun fromPayload(fields: JsonObject): ProblemDetails = ProblemDetails(
            requestId = (fields["requestId"] as? JsonPrimitive)?.content,
            lastSuccessfulJourney = (fields["lastSuccessfulJourney"] as? JsonPrimitive)?.content,
        )
    }
}
