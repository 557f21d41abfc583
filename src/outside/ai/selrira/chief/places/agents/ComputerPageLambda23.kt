/*
 * Captures a coroutine scope, the API client, a deviceId and six Compose MutableState holders:
 * failure text, read grant, computer view, gaps, detail and keys. A no-argument call forwards all
 * nine to `ComputerPage$lambda$23`.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ComputerView
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ComputerPageLambda23(
    private val `$scope`: CoroutineScope,
    private val `$failure$delegate`: MutableState<String?>,
    private val `$grantRead$delegate`: MutableState<ReadGrant?>,
    private val `$api`: ChiefApi,
    private val `$deviceId`: String,
    private val `$computer$delegate`: MutableState<ComputerView?>,
    private val `$gaps$delegate`: MutableState<List<String>>,
    private val `$detail$delegate`: MutableState<ComputerDetail?>,
    private val `$keys$delegate`: MutableState<List<ResourceKey>>,
) : () -> Unit {
    /**
     * The fields hold the state objects rather than their values. The target therefore sees the
     * values current at call time, and anything it writes through them is visible to every reader
     * of the same states.
     */
    override fun invoke(): Unit = `ComputerPage$lambda$23`(
        `$scope`,
        `$failure$delegate`,
        `$grantRead$delegate`,
        `$api`,
        `$deviceId`,
        `$computer$delegate`,
        `$gaps$delegate`,
        `$detail$delegate`,
        `$keys$delegate`,
    )
}
