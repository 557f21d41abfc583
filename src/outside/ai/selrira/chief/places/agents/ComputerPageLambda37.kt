/*
 * Carries the same scope, API client, deviceId and six MutableState holders as the no-argument
 * variant. This variant also accepts a callback argument when invoked and forwards everything to
 * `ComputerPage$lambda$37`.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ComputerView
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ComputerPageLambda37(
    private val `$scope`: CoroutineScope,
    private val `$failure$delegate`: MutableState<String?>,
    private val `$grantRead$delegate`: MutableState<ReadGrant?>,
    private val `$api`: ChiefApi,
    private val `$deviceId`: String,
    private val `$computer$delegate`: MutableState<ComputerView?>,
    private val `$gaps$delegate`: MutableState<List<String>>,
    private val `$detail$delegate`: MutableState<ComputerDetail?>,
    private val `$keys$delegate`: MutableState<List<ResourceKey>>,
) : Function1<Function1<Any?, Unit>, Unit> {
    /**
     * The incoming callback takes Any?, so the target may hand it a value of any type. It is
     * appended after the nine captured values, and the state holders give the target live values
     * rather than construction-time snapshots.
     */
    override fun invoke(callback: Function1<Any?, Unit>): Unit = `ComputerPage$lambda$37`(
        `$scope`,
        `$failure$delegate`,
        `$grantRead$delegate`,
        `$api`,
        `$deviceId`,
        `$computer$delegate`,
        `$gaps$delegate`,
        `$detail$delegate`,
        `$keys$delegate`,
        callback,
    )
}
