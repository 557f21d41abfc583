package ai.selrira.chief.shell

import ai.selrira.chief.contract.pre
import java.net.URI
import java.net.URISyntaxException

/**
 * A Chief link, read: a `chief://` deep link to a space, or an `http(s)://` URL on a server.
 * Everything Chief validates is here, so routing can trust it.
 */
sealed class WebLink {

  /** A join link: the `cbj_` token it carries, and the [origin] the page is on. */
  data class Join(val token: String, val origin: String) : WebLink() {
    init { pre(TOKEN.matches(token) && origin.isNotEmpty()) { "a join link's cbj_ token, on a server" } }
  }

  /** A link to one of the app's Work board pages: [app], the app link [PlaceLink] makes
   * of its path, and the [origin] server it names. */
  data class Board(val app: String, val origin: String) : WebLink() {
    init { pre(app.startsWith("chief://board") && origin.isNotEmpty()) { "the app's Work board link, on a server" } }
  }

  /** A Spaces link-to-review: [draft], the id of a draft (by `…/spaces/new/review/<id>` or
   * `chief://spaces/new/review/<id>`). [origin] is the server it names, or null for a
   * `chief://` link. */
  data class SpaceReview(val draft: String, val origin: String?) : WebLink() {
    init { pre(ID.matches(draft) && draft.length <= 40) { "a draft, by id" } }
  }

  /** A Spaces ask: [request] in a [space] (by `…/spaces/<space>/memory/<request>`).
   * [origin] is the server it names, or null for a `chief://` link. */
  data class MemoryAsk(val space: String, val request: String, val origin: String?) : WebLink() {
    init { pre(ID.matches(space) && ID.matches(request) && request.length <= 40) { "a space and an ask, by id" } }
  }

  /** A Spaces agent link-to-review: [draft], the id of a pending agent on [origin]'s
   * server (by `…/agents/add/review/<id>`). */
  data class AgentReview(val draft: String, val origin: String) : WebLink() {
    init { pre(ID.matches(draft) && draft.length <= 40) { "a draft, by id" } }
  }

  /** [origin]'s server, if this link names one (a `chief://` link names none). */
  val serverOrigin: String?
    get() = when (this) {
      is Join -> origin
      is MemoryAsk -> origin
      is Board -> origin
      is SpaceReview -> origin
      is AgentReview -> origin
    }

  /** Whether this link may act against [origin], compared case-folded and without a
   * trailing slash. A link naming another server never does; a [serverOrigin]-less link
   * may act against any. URLs are case-insensitive in their host and scheme, so two
   * spellings of the same server may differ in case. */
  fun isFor(origin: String): Boolean {
    val ours = serverOrigin ?: return true
    // Only the argument is trimmed; origins built by parse never end in a slash.
    return ours.lowercase() == origin.lowercase().trimEnd('/')
  }

  companion object {
    // A join token: cbj_ then 43 base64url characters.
    @JvmField
    val TOKEN = Regex("^cbj_[A-Za-z0-9_-]{43}$")

    // An id: 1 to 200 letters, digits, underscores or dashes.
    @JvmField
    val ID = Regex("^[A-Za-z0-9_-]{1,200}$")

    /** Reads [url] as a Chief link, or null if it is not one. */
    fun parse(url: String): WebLink? {
      val uri = try { URI(url) } catch (_: URISyntaxException) { return null }
      val scheme = uri.scheme?.lowercase() ?: return null
      // Links with user info or a fragment are refused outright rather than read with those parts
      // dropped.
      if (uri.rawUserInfo != null || uri.rawFragment != null) return null
      // The path's non-empty segments, still percent-encoded.
      val segments = uri.rawPath.orEmpty()
        .split("/").filter(String::isNotEmpty)

      // A `chief://` deep link serves only a space review or ask; it names no server.
      if (scheme == "chief") {
        if (uri.host?.lowercase() !in setOf("spaces", "space")) return null
        return spaceReview(listOf("spaces") + segments, origin = null)
          ?: memoryAsk(listOf("spaces") + segments, origin = null)
      }

      if (scheme != "https" && scheme != "http") return null
      val host = uri.host?.lowercase()?.takeIf(String::isNotEmpty) ?: return null
      // -1 when the URL gives no port.
      val port = uri.port
      val defaultPort = if (scheme == "http") 80 else 443
      val origin = if (port >= 0 && port != defaultPort) "$scheme://$host:$port" else "$scheme://$host"

      // A join link must be exactly /join/<token>, with no query.
      if (segments.size == 2 && segments[0] == "join") {
        if (!TOKEN.matches(segments[1]) || uri.rawQuery != null) return null
        return Join(segments[1], origin)
      }
      // One of the app's Work board pages, to open under its own server.
      val page = if (segments.firstOrNull()?.lowercase() in setOf("board", "working", "under-way")) {
        // The board check ignores case in the first segment; if PlaceLink makes no link, the
        // remaining forms are tried.
        PlaceLink.forPath((uri.rawPath.orEmpty()) + (uri.rawQuery?.let { "?$it" } ?: ""))
      } else null
      page?.let { return Board(it, origin) }

      // /agents/add/review/<id>, the Spaces agent review
      if (segments.size == 4 && segments.take(3) == listOf("agents", "add", "review")) {
        // These checks match the constructor's, so a parsed link never fails its precondition.
        if (segments[3].length <= 40 && ID.matches(segments[3])) return AgentReview(segments[3], origin)
      }
      return spaceReview(segments, origin) ?: memoryAsk(segments, origin)
    }

    fun spaceReview(segments: List<String>, origin: String?): SpaceReview? {
      if (segments.size == 4 && segments[0] == "spaces" && segments[1] == "new" && segments[2] == "review") {
        if (ID.matches(segments[3]) && segments[3].length <= 40) return SpaceReview(segments[3], origin)
      }
      return null
    }

    fun memoryAsk(segments: List<String>, origin: String?): MemoryAsk? {
      if (segments.size == 4 && segments[0] == "spaces" && segments[2] == "memory") {
        // The space id may run to 200 characters, but the request only to 40, as MemoryAsk
        // requires.
        if (ID.matches(segments[1]) && ID.matches(segments[3]) && segments[3].length <= 40) {
          return MemoryAsk(segments[1], segments[3], origin)
        }
      }
      return null
    }
  }
}
