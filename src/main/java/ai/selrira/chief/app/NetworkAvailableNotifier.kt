package ai.selrira.chief.app

/**
 * Tells the chat that a network became available.
 */
internal class NetworkAvailableNotifier(private val model: ChiefAppModel) {
    suspend operator fun invoke() {
        // Reports true without consulting activeNetwork, unlike the lost notifier.
        model.chat.networkChanged(true)
    }
}
