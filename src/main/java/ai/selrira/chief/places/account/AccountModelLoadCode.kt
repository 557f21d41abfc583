package ai.selrira.chief.places.account

/** Asks the server whether the code is shown. */
suspend fun AccountModel.loadCode() = AccountModel.read { api.showsCode() }
