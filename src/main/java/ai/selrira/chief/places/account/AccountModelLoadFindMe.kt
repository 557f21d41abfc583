package ai.selrira.chief.places.account

/** Asks where Find Me stands from the server. */
suspend fun AccountModel.loadFindMe() = AccountModel.read { sameDomain.standing() }
