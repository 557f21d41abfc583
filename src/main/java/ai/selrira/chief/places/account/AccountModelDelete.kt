/*
 * Records on the model whether deletion succeeded and returns a matching message.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.AccountPageApi

/**
 *  Deletes the account server-side.
 */
suspend fun AccountPageApi.accountModelDelete(confirmEmail: String, model: AccountModel): String {
    // A null or false result both count as not deleted.
    val deleted = deleteAccount(confirmEmail) == true
    model.deleted = deleted
    return if (deleted) "Your account is deleted." else "Chief didn't delete the account."
}
