/*
 * Stores a row id, and perform asks the account model to verify it.
 */
package ai.selrira.chief.places.account

class VerifyRowAction(
    private val model: AccountModel,
    private val id: String,
) {
    suspend fun perform() { model.verify(id) }
}
