package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.places.placeAttempt

/** Read the answer keys through placeAttempt. */
suspend fun AgentsPlaceApi.loadAnswersKeys(
    wantsKeys: Boolean,
    place: AgentsPlaceApi,
) = placeAttempt { readAnswerKeys(wantsKeys, place) }
