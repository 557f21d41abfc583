/*
 * Wraps a same-domain person invite as a no-argument function object, so it can be passed anywhere
 * a () -> Unit click handler is expected.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.SameDomainPerson
import ai.selrira.chief.client.places.SameDomainSection
import kotlinx.coroutines.launch

/** Invite a same-domain person, launched on the chat model's scope. */
private class SamePersonInviteAction(
    private val chat: ChatModel,
    private val person: SameDomainPerson,
    private val section: SameDomainSection,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once, and the invite runs in a new coroutine on chat.scope, where the
        // starter is built from the person's slug and the section.
        chat.scope.launch {
            inviteSamePerson(
                chat = chat, person = person,
                starter = samePersonInviteStarter(person.slug, section),
            )
        }
    }
}
