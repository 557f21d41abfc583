package ai.selrira.chief.places.account

/** Pulls devices down */
suspend fun AccountModel.devices() = AccountModel.read { api.devices() }
