package ai.selrira.chief.app

/**
 * After a network is lost, tells the chat whether any active network remains.
 */
internal class NetworkLostNotifier(private val model: ChiefAppModel) {
    suspend operator fun invoke() {
        // Another network may remain, so the chat goes offline only when none does.
        model.chat.networkChanged(model.historyConnectivity.activeNetwork != null)
    }
}
