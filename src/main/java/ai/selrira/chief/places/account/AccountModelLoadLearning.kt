package ai.selrira.chief.places.account

/**  Pulls the mail learning state down */
suspend fun AccountModel.learning() = AccountModel.read { api.mailLearning() }
