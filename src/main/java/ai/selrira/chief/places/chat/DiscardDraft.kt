package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardAction
import ai.selrira.chief.client.places.DraftPreview

/** Discards the draft the human is reviewing, passing its version when there is a preview. */
internal suspend fun discardDraft(chat: ChatModel, card: Card, preview: DraftPreview?) {
    // With no preview the version is null, so the discard carries no version.
    chat.act(card, CardAction.DISCARD, preview?.version)
}
