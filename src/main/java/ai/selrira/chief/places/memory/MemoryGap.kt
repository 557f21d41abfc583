package ai.selrira.chief.places.memory

/**
 * A plain class with no equals override, so two gaps sharing an id compare unequal.
 */
class MemoryGap(
  val id: String,
  val words: String,
  val fixedInKeys: Boolean,
)
