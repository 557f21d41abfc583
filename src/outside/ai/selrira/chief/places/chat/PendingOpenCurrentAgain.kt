/*
 * Its invoke passes the stored model, connection and mine to openPendingOnceCurrent.
 */
package ai.selrira.chief.places.chat

private class PendingOpenCurrentAgain(
    private val model: ChatModel,
    private val connection: Int,
    private val mine: Long,
) {
    suspend operator fun invoke() = openPendingOnceCurrent(model, connection, mine)
}
