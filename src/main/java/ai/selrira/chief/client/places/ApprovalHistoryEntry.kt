package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/**
 * One entry in the approval history. Links kept here have already passed the site-path check.
 */
class ApprovalHistoryEntry(
    val id: String,

    val title: String,

    val message: String?,

    val summary: String,

    // The review link as (label, site path), present only when both came back and the path is a site path.
    val review: Pair<String, String>?,

    // The card's site path, kept only when it is a site path.
    val card: String?
) {
    companion object {
        // A site path, and only a site path: an absolute URL never becomes a link.
        val path =
            Regex(
                "^/(?:" +
                    "chat/card/[0-9a-fA-F-]{36}" +
                    "|agents/add/review/[0-9A-HJKMNP-TV-Z]{26}[?]change=[0-9A-HJKMNP-TV-Z]{26}(?:#first-run)?" +
                    "|caps/mine/[0-9A-HJKMNP-TV-Z]{26}" +
                    "|sharing/people/access#grant-[0-9a-fA-F-]{36})$",
            )

        fun sitePath(value: String): Boolean = path.matches(value)

        fun of(value: JsonElement): ApprovalHistoryEntry? {
            val id = value["id"].string ?: return null
            // A blank title drops the entry, and so does a missing status below.
            val title = value["title"].string?.takeIf { it.isNotBlank() } ?: return null
            // Sentence-case status and decision, and show the decision only when it differs from the status.
            val status = value["status"].string?.replaceFirstChar { it.uppercaseChar() } ?: return null
            // The rename happens before the comparison, so decision "undone" shows as "Undone ·
            // Reversed".
            val shownStatus = if (status == "Undone") "Reversed" else status
            val decision = value["decision"].string?.replaceFirstChar { it.uppercaseChar() }?.takeUnless { it == shownStatus }
            // Example: decision "denied", status "closed", decidedAt "t" gives "Denied · Closed ·
            // t". A decision equal to the status, or a missing decidedAt, is left out.
            val summary = listOfNotNull(decision, shownStatus, value["decidedAt"].string).joinToString(" · ")
            val reviewHref = value["review"]["href"].string?.takeIf { sitePath(it) }
            // A review is kept only when both a site-path href and a label are present.
            val review = reviewHref?.let { href -> value["review"]["label"].string?.let { it to href } }
            return ApprovalHistoryEntry(
                id = id,
                title = title,
                message = value["message"].string,
                summary = summary,
                review = review,
                card = value["card"].string?.takeIf { sitePath(it) },
            )
        }
    }

    override fun equals(other: Any?): Boolean =
        this === other || (other is ApprovalHistoryEntry && id == other.id && title == other.title && message == other.message && summary == other.summary && review == other.review && card == other.card)

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + summary.hashCode()
        result = 31 * result + (review?.hashCode() ?: 0)
        result = 31 * result + (card?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = "ApprovalHistoryEntry(id=$id, title=$title, message=$message, summary=$summary, review=$review, card=$card)"
}
