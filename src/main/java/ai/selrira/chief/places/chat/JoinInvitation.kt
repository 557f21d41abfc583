package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.SpaceInvitation

private class JoinInvitation(val chat: ChatModel, val invitation: SpaceInvitation) {
    /**
     * The invitation is fixed when built; each call joins that same one again.
     */
    suspend operator fun invoke() = chat.join(invitation)
}
