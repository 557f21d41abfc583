package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/**
 * The same-domain section: its people when listed, or only the domain when unproved.
 */
sealed class SameDomainSection {

    /** its people */
    data class Listed(
        val domain: String,
        val people: List<SameDomainPerson>,
        val more: Boolean,
    ) : SameDomainSection()

    /** the domain named only */
    data class Unproved(val domain: String) : SameDomainSection()

    companion object {
        fun of(answer: JsonElement): SameDomainSection? {
            val domain = ChatJson.text(answer["domain"]) ?: return null
            // Unlike SameDomainList, a listing whose people all fail or repeat away gives no
            // section, and Unproved needs no confirm step here.
            return when (answer["state"].string) {
                "listed" -> SameDomainPerson.rows(answer["people"]).takeIf { it.isNotEmpty() }
                    ?.let { SameDomainSection.Listed(domain, it, answer["more"].bool == true) }
                "unproved" -> SameDomainSection.Unproved(domain)
                /** Any other state, and a listing without people, is no section. */
                else -> null
            }
        }
    }
}
