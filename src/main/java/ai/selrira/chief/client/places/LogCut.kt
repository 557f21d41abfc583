package ai.selrira.chief.client.places

/** A cut seam: what is on screen and what is folded away. */
data class LogCut(val shown: List<LogLine>, val folded: Int)
