package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.ChiefApi

/** Fetches the card with the given id for the draft review page. */
internal suspend fun loadDraftCard(api: ChiefApi, cardId: String) = api.chat.card(cardId)
