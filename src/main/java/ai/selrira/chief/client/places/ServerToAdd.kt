package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonObject

/** What the add-server form hands over. */
data class ServerToAdd(
  val url: String,
  val title: String?,
  val auth: String,
  val token: String,
  val headers: Map<String, String>,
  val arguments: Map<String, String>,
  /** The registered app behind an authorize handshake; blank asks for none. */
  val clientId: String,
  val clientSecret: String,
  val scope: String,
) {
  /**
   * Any other auth fails at construction, so every ServerToAdd holds one of these four.
   */
  init { pre(auth in setOf("auto", "none", "bearer", "headers")) { "a way the form signs in" } }

  /** The form as the server's input: trimmed, with empty boxes left out. */
  fun input(): JsonObject {
    // Blank names are dropped, but values are only checked for being empty, so whitespace-only
    // values are kept, and neither names nor values are trimmed.
    val header = headers.filterKeys { it.isNotBlank() }.filterValues { it.isNotEmpty() }
    val constants = arguments.filterKeys { it.isNotBlank() }.filterValues { it.isNotEmpty() }
    // Sent only when a client id is given.
    val oauthClient = if (clientId.isBlank()) null else mapOf(
      "clientId" to clientId.trim(),
      "clientSecret" to clientSecret,
      "scope" to scope.trim(),
    )
    return ChiefJson.objectOf(
      "url" to url.trim(),
      "title" to title?.trim()?.takeIf { it.isNotEmpty() },
      "auth" to auth,
      "token" to token.trim().takeIf { it.isNotEmpty() },
      "headers" to header.takeIf { it.isNotEmpty() },
      "arguments" to constants.takeIf { it.isNotEmpty() },
      "oauthClient" to oauthClient,
    )
  }
}
