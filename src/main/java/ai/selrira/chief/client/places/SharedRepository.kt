package ai.selrira.chief.client.places

/** A shared repository and who owns it. */
class SharedRepository(
  /** The repository. */
  val repository: String,
  /** Who owns the repository. */
  val ownedBy: String,
)
