package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/**
 * Where a domain's directory stands: whether it is proved and findable, the text to show for it, and the confirm step
 * when one is set.
 */
class SameDomainStanding(
    val domain: String,
    /** the domain is proved */
    val proved: Boolean,
    /** the directory can be found */
    val findable: Boolean,
    /** the text shown */
    val title: String,
    val sub: String,
    /** the confirm step, when one is set */
    val confirm: SameDomainConfirm?,
    val words: String?,
) {
    companion object {
        fun of(answer: JsonElement): SameDomainStanding? = with(ChatJson) {
            /** Without its domain, title or sub there is no standing. */
            val domain = text(answer["domain"]) ?: return null
            val title = text(answer["title"]) ?: return null
            val sub = text(answer["sub"]) ?: return null
            return SameDomainStanding(
                domain,
                answer["proved"].bool == true,
                answer["findable"].bool == true,
                title,
                sub,
                SameDomainConfirm.of(answer["confirm"]),
                text(answer["words"]),
            )
        }
    }

    /**
     * All seven fields take part, and hashCode mixes the same fields, with a null confirm or words
     * counted as 0, so equal standings hash alike.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is SameDomainStanding && domain == other.domain && proved == other.proved && findable == other.findable && title == other.title && sub == other.sub && confirm == other.confirm && words == other.words
    override fun hashCode(): Int = (((((domain.hashCode() * 31 + proved.hashCode()) * 31 + findable.hashCode()) * 31 + title.hashCode()) * 31 + sub.hashCode()) * 31 + (confirm?.hashCode() ?: 0)) * 31 + (words?.hashCode() ?: 0)
    override fun toString(): String = "SameDomainStanding(domain=$domain, proved=$proved, findable=$findable, title=$title, sub=$sub, confirm=$confirm, words=$words)"
}
