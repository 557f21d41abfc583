package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardAction
import ai.selrira.chief.client.places.DraftPreview

/** Sends the draft, passing the version of the draft the human reviewed. */
internal suspend fun sendDraft(chat: ChatModel, card: Card, draft: DraftPreview) {
    // The version from the preview ties this send to the draft that was shown.
    chat.act(card, CardAction.SEND, draft.version)
}
