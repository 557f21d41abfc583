package ai.selrira.chief.client.places

/** How adding a server ended: connected, waiting for a sign-in, or needing a secret. */
sealed class ServerAdded {
  /**
   * Only the name is required; tools and handle may be null.
   */
  data class Connected(val name: String, val tools: Int?, val handle: String?) : ServerAdded()
  data class SignIn(val url: String) : ServerAdded()
  data class NeedsSecret(val message: String) : ServerAdded()
}
