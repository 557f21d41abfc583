/*
 * Asks the API to take a space's next board item and turns the reply, or a ChiefError, into text.
 * It then re-reads the working list and shows that text as a toast.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError

internal class WorkingViewsTakeNext(
    val api: ChiefApi,
    val message: WorkingPageMessage.Next,
    val readWorking: suspend () -> Unit,
    val host: WorkingViewsHost,
) {
    suspend fun run() {
        // Only ChiefError is caught here. Any other exception leaves run before the re-read and
        // the toast.
        val text = try {
            api.spaces.board.chiefTakeNext(message.space).words
                ?: "Your Chief looked for the next ready item it may take."
        } catch (e: ChiefError) {
            // A null or empty error message is replaced with the fixed notice.
            e.message.orEmpty().ifEmpty {
                "This view is unavailable right now. The Work board's list is below."
            }
        }
        readWorking()
        host.toast(text)
    }
}
