package ai.selrira.chief.shell

import java.net.URI
import java.net.URISyntaxException

// A parsed `chief://` conversation link, optionally pinned to an account and a server origin.
class ConversationLink(
  val conversationId: String,
  val accountId: String?,
  private val origin: URI?,
  val messageId: String?,
  val cardId: String?,
  val discussionId: String?,
) {
  // A link that names an account matches only that account (case-insensitively); a link that
  // names an origin matches only a server with the same scheme, host and port.
  fun matches(
    accountId: String?,
    serverOrigin: String,
  ): Boolean {
    // A null argument never equals a named account, so such a link needs a known account.
    if (this.accountId != null && !this.accountId.equals(accountId, ignoreCase = true)) {
      return false
    }
    // A link without an origin matches any server once the account check passes.
    val origin = this.origin ?: return true
    val server =
        try {
          // An unparseable server origin never matches a pinned link.
          URI(serverOrigin)
        } catch (_: URISyntaxException) {
          return false
        }
    return origin.scheme == server.scheme &&
        origin.host == server.host &&
        effectivePort(origin) == effectivePort(server)
  }

  companion object {
    private val uuid =
        Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    private val proposal = Regex("^[A-Za-z0-9_-]{1,64}$")

    fun parse(url: String): ConversationLink? {
      val uri =
          try {
            URI(url)
          } catch (_: URISyntaxException) {
            return null
          }
      val handoff = setOf("shared", "collaboration").contains(uri.host)
      if (uri.scheme != "chief" ||
          (!setOf("chat", "conversation").contains(uri.host) && !handoff)
      ) {
        return null
      }
      val items = PlaceLink.queryItems(uri.rawQuery)
      // Exactly one id across all three aliases is allowed. Two aliases, or one without a value,
      // reject the link.
      val raw =
          items.filter { setOf("conversation", "session", "conversation_id").contains(it.first) }
              .singleOrNull()
              ?.second ?: return null
      // A shared/collaboration link may carry a 26-char Crockford ULID; otherwise the id must be
      // a UUID.
      val ulid = handoff && raw.matches(Regex("^[0-9A-HJKMNP-TV-Z]{26}$"))
      if (!ulid && !uuid.matches(raw)) {
        return null
      }
      // A repeated pin is ambiguous.
      if (items.count { it.first == "user_id" } > 1 ||
          items.count { it.first == "server_origin" } > 1)
      {
        return null
      }
      // A malformed server_origin rejects the whole link.
      val origin =
          items.firstOrNull { it.first == "server_origin" }?.let { item ->
            val raw = item.second ?: return null
            val candidate =
                try {
                  URI(raw)
                } catch (_: URISyntaxException) {
                  return null
                }
            if (!setOf("http", "https").contains(candidate.scheme) ||
                candidate.host == null ||
                candidate.rawUserInfo != null)
            {
              return null
            }
            candidate
          }
      // A bad, repeated or missing message is dropped to null instead of rejecting the link. Its
      // length is 1 to 210 characters with no whitespace.
      val message =
          items.filter { it.first == "message" }.singleOrNull()?.second?.takeIf { value ->
            value.isNotEmpty() && value.length <= 210 && value.all { !it.isWhitespace() }
          }
      // At most one card item; a malformed or valueless one rejects the link.
      val rawCards = items.filter { setOf("card", "card_id").contains(it.first) }
      if (rawCards.size > 1) return null
      val cardId =
          rawCards.firstOrNull()?.let { card(it.second ?: "") ?: return null }
      // At most one root, which must be a UUID and comes only together with a message.
      val roots = items.filter { it.first == "root" }
      if (roots.size > 1) return null
      if (roots.isNotEmpty()) {
        // The root needs a message that survived validation, so a dropped message rejects the
        // link.
        if (message == null) return null
        if (!roots[0].second.orEmpty().matches(uuid)) return null
      }
      return ConversationLink(
          conversationId = if (ulid) raw else raw.lowercase(),
          accountId = items.firstOrNull { it.first == "user_id" }?.second,
          origin = origin,
          messageId = message,
          cardId = cardId,
          discussionId = roots.firstOrNull()?.second?.lowercase(),
      )
    }

    // A UUID or `item:<uuid>`, lowercased, or a proposal id as is; anything else is null.
    fun card(raw: String): String? =
        when {
          // The UUID test must come before the proposal test, since a UUID also fits the proposal
          // pattern and would otherwise keep its case.
          raw.matches(uuid) -> raw.lowercase()
          // The whole value is lowercased, prefix included.
          raw.startsWith("item:") && raw.drop(5).matches(uuid) -> raw.lowercase()
          proposal.matches(raw) -> raw
          else -> null
        }

    /**
     * Any scheme other than http defaults to 443.
     */
    fun effectivePort(uri: URI): Int =
        when {
          uri.port >= 0 -> uri.port
          uri.scheme == "http" -> 80
          else -> 443
        }
  }
}
