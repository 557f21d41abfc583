/*
 * Wraps a JourneyReporter as a suspend function value, the deliver shape sendOnce accepts,
 * forwarding each JsonObject to sendFailure.
 */
package ai.selrira.chief.diagnostics

import ai.selrira.chief.client.JourneyReporter
import kotlinx.serialization.json.JsonObject

/**
 * Delivers a failure through [JourneyReporter.sendFailure].
 */
internal class FailureSender(private val reporter: JourneyReporter) : suspend (JsonObject) -> JourneyUploadResult {
    override suspend fun invoke(path: JsonObject): JourneyUploadResult = reporter.sendFailure(path)
}
