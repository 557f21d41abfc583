package ai.selrira.chief.app

/**
 * On an arriving push, signals changed cards to a chat that is not paused and has a
 * connected account.
 */
internal class PushArrivedNotifier(private val model: ChiefAppModel) {
    suspend operator fun invoke() {
        // A paused or account-less chat ignores the push entirely.
        if (!model.chat.paused && model.chat.connectedAccount != null) {
            model.chat.cardsChanged()
        }
    }
}
