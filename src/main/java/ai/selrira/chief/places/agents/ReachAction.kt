/*
 * Invoking it passes an empty block to act, so it does no work itself.
 */
package ai.selrira.chief.places.agents

private class ReachAction(
    private val act: (suspend () -> Unit) -> Unit,
) {
    suspend operator fun invoke() {
        act { }
    }
}
