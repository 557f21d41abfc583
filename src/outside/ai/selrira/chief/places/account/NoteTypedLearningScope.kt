package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.MailLearning
import kotlinx.coroutines.CoroutineScope

// Note a typed sender address under a learned person, within the
// learning area.
internal class NoteTypedLearningScope(
    private val model: AccountModel,
    private val typed: String,
    private val person: MailLearning.Person,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The typed text is passed as is; unlike the delete confirm text, it is not trimmed here.
        model.act(AccountArea.LEARNING, action = NoteTypedAddressAction(typed, person)::invoke)
    }
}
