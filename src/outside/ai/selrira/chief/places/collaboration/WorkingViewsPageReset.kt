/*
 * Re-reads the working list, then clears any host selection by selecting null.
 */
package ai.selrira.chief.places.collaboration

internal class WorkingViewsPageReset(
    val readWorking: suspend () -> Unit,
    val host: WorkingViewsHost?,
) {
    suspend fun run() {
        readWorking()
        host?.select(null)
    }
}
