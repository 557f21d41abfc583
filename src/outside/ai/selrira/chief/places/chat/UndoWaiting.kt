package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.WaitingAction

/** Sends [undo] as the answer to the waiting question. */
suspend fun undoWaiting(api: ChiefApi, undo: WaitingAction) { api.waiting.answer(undo) }
