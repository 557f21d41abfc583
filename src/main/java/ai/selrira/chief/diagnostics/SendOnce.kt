package ai.selrira.chief.diagnostics

import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

/**
 * Sends under [FailureReports.oneSend], so only one send runs at a time.
 */
internal suspend fun sendOnce(deliver: suspend (JsonObject) -> JourneyUploadResult): SendOutcome =
    FailureReports.oneSend.withLock { FailureReports.sendFrom(deliver) }
