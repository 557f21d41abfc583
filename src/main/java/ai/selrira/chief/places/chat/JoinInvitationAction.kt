package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.SpaceInvitation

/** Holds on to the invitation it was built for. */
private class JoinInvitationAction(private val chat: ChatModel, private val invitation: SpaceInvitation) {
    /**
     * Calls join with the invitation given at construction, never a later one.
     */
    suspend operator fun invoke() = chat.join(invitation)
}
