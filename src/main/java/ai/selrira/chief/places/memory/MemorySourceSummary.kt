package ai.selrira.chief.places.memory

import java.time.Instant

/** Whole-source bookkeeping for a browse. */
class MemorySourceSummary(
  val label: String,
  val sources: List<String>,
  val originals: Int,
  val since: Instant?,
  val through: Instant?,
  val arriving: Boolean,
  val keys: Int,
)
