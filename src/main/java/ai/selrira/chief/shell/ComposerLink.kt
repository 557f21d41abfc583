package ai.selrira.chief.shell

import java.net.URI
import java.net.URISyntaxException

// A `chief://message?target=...&draft=...` link that opens the composer.
class ComposerLink(
  val target: String,
  val draft: String?,
) {
  companion object {
    fun parse(url: String): ComposerLink? {
      val uri =
          try {
            URI(url)
          } catch (_: URISyntaxException) {
            return null
          }
      if (uri.scheme != "chief" || uri.host != "message") {
        return null
      }
      // A non-root path (`chief://message/foo`) is not this link.
      if (!uri.rawPath.isNullOrEmpty()) {
        return null
      }
      // Userinfo, port and fragment are not part of this link.
      if (uri.rawUserInfo != null || uri.port >= 0 || uri.rawFragment != null) {
        return null
      }
      val items = PlaceLink.queryItems(uri.rawQuery)
      if (items.isEmpty()) {
        return null
      }
      if (items.any { it.first != "target" && it.first != "draft" }) {
        return null
      }
      val targets = items.filter { it.first == "target" }
      val drafts = items.filter { it.first == "draft" }
      val target = targets.singleOrNull()?.second
      // Exactly one target and at most one draft.
      if (targets.size != 1 || drafts.size > 1) {
        return null
      }
      // Target must be 1 to 200 characters.
      if (target == null || target.isEmpty() || target.length > 200) {
        return null
      }
      // No edge whitespace and no line feed in the target.
      if (target != target.trim() || target.contains('\n')) {
        return null
      }
      // A draft, if present, must have a value.
      if (drafts.isNotEmpty() && drafts[0].second == null) {
        return null
      }
      return ComposerLink(target, drafts.firstOrNull()?.second)
    }
  }
}
