package ai.selrira.chief.app

/**
 * Refreshes the model's counts.
 */
internal class CountsRefresher(private val model: ChiefAppModel) {
    suspend operator fun invoke() {
        // Runs in the caller's coroutine, so its exceptions reach the caller.
        model.refreshCounts()
    }
}
