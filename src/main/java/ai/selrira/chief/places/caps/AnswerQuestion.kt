package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi
import ai.selrira.chief.client.places.ImproveStep

/**
 * Answer the question the cap asked mid-work. Which session is answered is read from the
 * step asked, never from anything else this screen holds.
 */
suspend fun answerQuestion(api: CapsApi, asked: ImproveStep.Question, answer: String) =
    api.answer(asked.sessionId, answer)
