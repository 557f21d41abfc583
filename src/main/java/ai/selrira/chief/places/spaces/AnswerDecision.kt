package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.HeldAnswer
import ai.selrira.chief.client.places.SpacesApi

/** What the outcome line reads for an answer the chief held for review. */
internal class AnswerDecision(
    private val api: SpacesApi,
    private val held: HeldAnswer,
    private val space: String,
    private val send: Boolean,
    private val words: String?,
    private val sharedOnly: Boolean,
    private val model: SpacesModel,
    private val connection: Int,
    private val owner: String,
) {
    suspend operator fun invoke(): String {
        api.decideAnswer(held.id, space, send, if (send) words else null, sharedOnly)
        // The decided answer leaves the held-answers row, but only while the
        // model still shows the same account.
        if (model.sameAccount(connection, owner)) {
            model.heldAnswers =
                model.heldAnswers + (space to model.heldAnswers[space].orEmpty().filter { it.id != held.id })
        }
        return when {
            sharedOnly -> "Chief will answer from shared sources."
            held.publicationReview && send -> "Approved to share once."
            held.publicationReview -> "Kept private."
            send -> "Sent as your Chief."
            else -> "Discarded. Your Chief says nothing."
        }
    }
}
