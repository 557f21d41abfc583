package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.MailLearning
import kotlinx.coroutines.CoroutineScope

// Note a sender address under a learned person, within the learning
// area.
internal class NoteLearningScope(
    private val model: AccountModel,
    private val noted: String,
    private val person: MailLearning.Person,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Same area as the typed variant; only the action differs, and it sets the flag.
        model.act(AccountArea.LEARNING, action = NoteAddressAction(noted, person)::invoke)
    }
}
