/*
 * Wraps `ComputerPage$read` as a suspend function of a CoroutineScope. It stores the API client,
 * the deviceId and six MutableState holders for failure, read grant, computer, gaps, detail and
 * keys that the read uses.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ComputerView
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ComputerPageRead6Action(
    val failure: MutableState<String?>,
    val grantRead: MutableState<ReadGrant?>,
    val api: ChiefApi,
    val deviceId: String,
    val computer: MutableState<ComputerView?>,
    val gaps: MutableState<List<String>>,
    val detail: MutableState<ComputerDetail?>,
    val keys: MutableState<List<ResourceKey>>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope parameter only satisfies the (CoroutineScope) -> Unit shape and is not passed on.
     * Only the eight stored values reach `ComputerPage$read`.
     */
    override suspend operator fun invoke(scope: CoroutineScope): Unit {
        `ComputerPage$read`(this.failure, this.grantRead, this.api, this.deviceId, this.computer, this.gaps, this.detail, this.keys)
    }
}
