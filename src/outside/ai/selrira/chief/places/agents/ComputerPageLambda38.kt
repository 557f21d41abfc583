/*
 * Captures a scope, the model, the API client, a deviceId and the queued-draft state. It forwards
 * these, followed by a text and a result callback taking two strings (the second nullable), to
 * `ComputerPage$lambda$38`.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ComputerPageLambda38(
    private val `$scope`: CoroutineScope,
    private val `$model`: AgentsModel,
    private val `$api`: ChiefApi,
    private val `$deviceId`: String,
    private val `$queuedDraft$delegate`: MutableState<String>,
) : Function2<String, Function2<String, String?, Unit>, Unit> {
    /**
     * queuedDraft is held as MutableState, so the target reads and writes the draft's current
     * value instead of the one present when this instance was made.
     */
    override fun invoke(text: String, onResult: Function2<String, String?, Unit>): Unit =
        `ComputerPage$lambda$38`(
            `$scope`,
            `$model`,
            `$api`,
            `$deviceId`,
            `$queuedDraft$delegate`,
            text,
            onResult,
        )
}
