package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.AccountPageApi
import ai.selrira.chief.client.places.MailLearning

// Noting a sender address under a person, with the flag set.
internal class NoteAddressAction(
    private val noted: String,
    private val person: MailLearning.Person,
) {
    /**
     * Passes true for the flag; the typed variant leaves it at the default.
     */
    suspend operator fun invoke(api: AccountPageApi) = api.noteAddress(noted, person.key, true)
}
