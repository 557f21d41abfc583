package ai.selrira.chief.client.places

/**
 * One field the site asks to be filled in: the key it arrives under, what it is called, and where
 * to find the thing.
 */
data class SiteField(
  /** The key the filled value arrives under. */
  val name: String,
  /** What the field is, as the site titles it. */
  val label: String,
  /** Where the thing lives. */
  val help: String?,
)
