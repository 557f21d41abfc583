/*
 * Holds the API client, a deviceId and the same six MutableState holders, and runs
 * `ComputerPage$read` with them when invoked as a suspend function of a CoroutineScope.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ComputerView
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ComputerPageRead8Action(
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
     * The received scope is ignored. Because the fields are state holders, results that the read
     * writes to them land in the states shared with their other readers.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        `ComputerPage$read`(this.failure, this.grantRead, this.api, this.deviceId, this.computer, this.gaps, this.detail, this.keys)
    }
}
