/*
 * Opens a Same Domain chat with a person in the shown list's domain.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.SameDomainList
import ai.selrira.chief.client.places.SameDomainPerson

suspend fun openSameDomainEveryone(
    model: ChatModel,
    person: SameDomainPerson,
    shown: SameDomainList,
) {
    // Needs a Listed list, or the cast throws.
    model.openSameDomain(person, (shown as SameDomainList.Listed).domain)
}
