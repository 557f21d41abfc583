/*
 * Each perform call suspends while the account model confirms the email.
 */
package ai.selrira.chief.places.account

class ConfirmEmailAction(private val model: AccountModel) {
    suspend fun perform() {
        model.confirmEmail()
    }
}
