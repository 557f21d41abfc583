package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.SameDomainPerson
import ai.selrira.chief.client.places.SameDomainSection

/**
 * Opens a conversation with a person from the listed same-domain section.
 */
internal class ChatListOpenSameDomain(
    private val chat: ChatModel,
    private val person: SameDomainPerson,
    private val section: SameDomainSection,
) {
    suspend fun run() {
        // The cast throws before anything opens unless section is SameDomainSection.Listed, whose
        // domain is then passed on.
        val domain = (section as SameDomainSection.Listed).domain
        chat.openSameDomain(person, domain)
    }
}
