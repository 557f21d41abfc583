package ai.selrira.chief.places.account

/** Asks the server whether the code is shown. */
suspend fun AccountModel.showsCode() = AccountModel.read { api.showsCode() }
