package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/**
 * A domain's same-domain listing.
 *
 *  - Listed carries the people in place, with the page and whether more follow.
 *  - Unproved carries no people, only the confirm step; an answer without one reads as nothing.
 */
sealed class SameDomainList {
    abstract val domain: String

    companion object {
        /**
         * No domain means no listing. A state of exactly "listed" gives Listed; any other or
         * missing state needs a readable confirm step, or the answer reads as nothing.
         */
        fun of(answer: JsonElement): SameDomainList? {
            val domain = ChatJson.text(answer["domain"]) ?: return null
            return if (answer["state"].string == "listed") {
                // An empty or missing people array still gives Listed with no people, and more is
                // true only when the answer holds true.
                Listed(
                    domain,
                    SameDomainPerson.rows(answer["people"]),
                    ChatJson.count(answer["page"]),
                    answer["more"].bool == true,
                )
            } else {
                SameDomainConfirm.of(answer["confirm"])?.let { Unproved(domain, it) }
            }
        }
    }

    data class Listed(
        override val domain: String,
        val people: List<SameDomainPerson>,
        val page: Int,
        val more: Boolean,
    ) : SameDomainList()

    data class Unproved(
        override val domain: String,
        val confirm: SameDomainConfirm,
    ) : SameDomainList()
}
