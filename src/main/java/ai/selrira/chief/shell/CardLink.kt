package ai.selrira.chief.shell

import java.net.URI
import java.net.URISyntaxException

/** A `chief://card/<id>` link: a request card to open, optionally with the option to answer. */
class CardLink(val cardId: String, val option: String?, private val accountId: String?) {
    /** A link that names no account matches every one; otherwise the names agree ignoring case. */
    fun matches(signedIn: String?): Boolean =
        accountId == null || accountId.equals(signedIn, ignoreCase = true)

    companion object {
        fun parse(url: String): CardLink? {
            val uri = try {
                URI(url)
            } catch (_: URISyntaxException) {
                return null
            }
            if (uri.scheme != "chief" || uri.host != "card") return null
            val segments = (uri.rawPath ?: "").split("/").filter { it.isNotEmpty() }
            val cardId = segments.singleOrNull()?.let { ConversationLink.card(PlaceLink.decode(it)) } ?: return null
            val items = PlaceLink.queryItems(uri.rawQuery)
            // A repeated option or account is ambiguous.
            if (items.count { it.first == "option" } > 1 || items.count { it.first == "user_id" } > 1) return null
            val option = items.firstOrNull { it.first == "option" }?.second?.takeIf { it.isNotEmpty() && it.length <= 200 }
            val accountId = items.firstOrNull { it.first == "user_id" }?.second?.takeIf { it.isNotEmpty() }
            return CardLink(cardId, option, accountId)
        }
    }
}
