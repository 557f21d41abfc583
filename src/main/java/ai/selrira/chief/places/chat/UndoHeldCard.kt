package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.HeldAllow

/** Take back a held card. */
suspend fun ChiefApi.undoHeldCard(allow: HeldAllow) {
    // Delegates to the chat client; any exception propagates to the caller.
    chat.undoHeld(allow)
}
