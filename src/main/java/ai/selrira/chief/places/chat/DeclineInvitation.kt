package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.SpaceInvitation

private class DeclineInvitation(private val chat: ChatModel, private val invitation: SpaceInvitation) {
    /**
     * The invitation is fixed when built; each call declines that same one again.
     */
    suspend operator fun invoke() = chat.decline(invitation)
}
