package ai.selrira.chief.places.chat

/** Runs a menu item's action inside the launched coroutine. */
class RunMenuItem(
    private val act: suspend () -> Unit,
) {
    /**
     * Suspends until the action ends; anything it throws reaches the caller.
     */
    suspend operator fun invoke() {
        act()
    }
}
