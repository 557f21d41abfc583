/*
 * Captures everything UnderWayActivityLoad needs and launches it in the captured scope when
 * invoked. Each call starts a separate coroutine that appends to the same shared state. Here
 * earlier is a non-null String, though the loader also accepts null.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.CollaborationParticipant
import ai.selrira.chief.client.places.CollaborationScope

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts loading the next page of a participant's activity log.
internal class UnderWayCardsKtExternalSyntheticLambda11(
    private val scope: CoroutineScope,
    private val api: ChiefApi,
    private val audience: CollaborationScope,
    private val row: CollaborationParticipant,
    private val filter: Boolean,
    private val earlier: String,
    private val refused: (ChiefError) -> String,
    private val entries: MutableState<List<CollaborationLogEntry>?>,
    private val next: MutableState<String?>,
    private val remaining: MutableState<String?>,
    private val failure: MutableState<String?>
) : () -> Unit {
    /**
     * Returns at once without waiting for the launch. Results arrive later through the
     * MutableState holders, and failures land in failure.
     */
    override fun invoke() {
        scope.launch {
            UnderWayActivityLoad(api, audience, row, filter, earlier, refused, entries, next, remaining, failure)
        }
    }
}
