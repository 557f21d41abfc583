/*
 * Stores the next May add value, and perform hands it to the account model.
 */
package ai.selrira.chief.places.account

class MayAddUpdate(
    private val model: AccountModel,
    private val next: Boolean,
) {
    suspend fun perform() { model.setMayAdd(next) }
}
