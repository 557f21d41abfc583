package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.AccountPageApi

/** Asks the API to verify one message and shows the resulting verdict. */
internal suspend fun AccountModel.verifyMessage(api: AccountPageApi, messageId: String): String {
    // If verify throws, the shown verdict stays unchanged and nothing is returned.
    verdict = AccountModel.verdictWords(api.verify(messageId))
    return "Checked."
}
