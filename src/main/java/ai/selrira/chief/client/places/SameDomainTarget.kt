package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/**
 * Who a handle leads to, and the conversation behind it, if any.
 */
class SameDomainTarget(
    /** the person's name, never an address */
    val name: String,
    val domain: String,
    /** the conversation behind the person, if any */
    val conversationId: String?,
) {
    companion object {
        fun of(answer: JsonElement): SameDomainTarget? = with(ChatJson) {
            /** Without a name, or with a name that is an address, there is no target. */
            val name = text(answer["name"])?.takeIf { !it.contains('@') } ?: return null
            // The domain is required as well; without it there is no target.
            val domain = text(answer["domain"]) ?: return null
            // The id is read from inside the conversation object. When nothing is read there, the
            // target still stands with a null id.
            return SameDomainTarget(name, domain, text(answer["conversation"]["conversationId"]))
        }
    }

    /**
     * conversationId takes part, so two targets with one name and domain differ when only one has
     * a conversation.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is SameDomainTarget && name == other.name && domain == other.domain && conversationId == other.conversationId
    override fun hashCode(): Int = (name.hashCode() * 31 + domain.hashCode()) * 31 + (conversationId?.hashCode() ?: 0)
    override fun toString(): String = "SameDomainTarget(name=$name, domain=$domain, conversationId=$conversationId)"
}
