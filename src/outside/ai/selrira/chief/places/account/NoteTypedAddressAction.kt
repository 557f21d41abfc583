package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.AccountPageApi
import ai.selrira.chief.client.places.MailLearning

// Noting a typed sender address under a learned person.
internal class NoteTypedAddressAction(
    private val typed: String,
    private val person: MailLearning.Person,
) {
    /**
     * There is no third argument, so the flag keeps its default rather than true.
     */
    suspend operator fun invoke(api: AccountPageApi) = api.noteAddress(typed, person.key)
}
