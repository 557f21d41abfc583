package ai.selrira.chief.client.places

import java.time.Instant

/** Who took over, and when. */
data class LogTakenOver(val by: String, val at: Instant?)
