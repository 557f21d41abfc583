package ai.selrira.chief.places.account

/** Pulls devices down */
suspend fun AccountModel.loadDevices() = AccountModel.read { api.devices() }
