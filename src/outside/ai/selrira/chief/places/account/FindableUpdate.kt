/*
 * Stores a chosen findable state, and perform passes it to the account model.
 */
package ai.selrira.chief.places.account

class FindableUpdate(
    private val model: AccountModel,
    private val on: Boolean,
) {
    suspend fun perform() { model.setFindable(on) }
}
