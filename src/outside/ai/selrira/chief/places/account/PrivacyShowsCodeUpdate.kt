/*
 * Stores the next show-code value, and perform hands it to the account model.
 */
package ai.selrira.chief.places.account

class PrivacyShowsCodeUpdate(
    private val model: AccountModel,
    private val next: Boolean,
) {
    suspend fun perform() { model.setShowsCode(next) }
}
