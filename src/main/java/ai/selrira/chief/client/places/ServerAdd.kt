package ai.selrira.chief.client.places

/** What adding a server gave: the new key, or a request waiting for approval. */
sealed interface ServerAdd {
  class Added(val key: SystemKey) : ServerAdd
  /**
   * The request may be null and is still an approval.
   */
  class Approval(val request: String?) : ServerAdd
}
