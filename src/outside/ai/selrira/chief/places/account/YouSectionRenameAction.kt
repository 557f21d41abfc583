package ai.selrira.chief.places.account

class YouSectionRenameAction(
    private val model: AccountModel,
    private val typed: String,
) {
    /**
     * The block's last expression, the confirmation text with typed inserted, is its return value
     * to act.
     */
    suspend fun perform() {
        // The second and third parameters of act keep their defaults.
        model.act(AccountArea.YOU) { api ->
            api.rename(typed)
            "Chief knows you as $typed now."
        }
    }
}
