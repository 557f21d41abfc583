package ai.selrira.chief.places.account

/**  Pulls the mail learning state down */
suspend fun AccountModel.loadLearning() = AccountModel.read { api.mailLearning() }
