/*
 * Holds a model, connection and mine, and invoking it runs openPendingOnceCurrent.
 */
package ai.selrira.chief.places.chat

private class PendingOpenCurrent(
    private val model: ChatModel,
    private val connection: Int,
    private val mine: Long,
) {
    suspend operator fun invoke() = openPendingOnceCurrent(model, connection, mine)
}
