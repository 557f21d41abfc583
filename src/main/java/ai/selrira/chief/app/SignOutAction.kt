package ai.selrira.chief.app

/**
 * Signs the reader out through the app model (`ChiefAppModel.signOut`).
 */
class SignOutAction(private val model: ChiefAppModel) {
    /**
     * Suspends until `model.signOut` returns, so it must be called from a coroutine.
     */
    suspend operator fun invoke() {
        model.signOut()
    }
}
