/*
 * Sheet state with two cases: a wrapped ChatSameDomainDraft, or the Everyone object.
 */
package ai.selrira.chief.places.chat

sealed class ChatSameDomainSheet {
    data class Draft(val draft: ChatSameDomainDraft) : ChatSameDomainSheet()

    object Everyone : ChatSameDomainSheet()
}
