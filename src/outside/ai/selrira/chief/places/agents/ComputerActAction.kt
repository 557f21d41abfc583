/*
 * Wraps a suspend job so that, once it finishes, computerPageRead reloads every page state passed
 * in: failure, grant read, computer, capability gaps, detail and grant keys.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ComputerView

import androidx.compose.runtime.MutableState

/** Run an action, then re-read the page. */
private class ComputerActAction(
    private val job: suspend () -> Unit, private val failure: MutableState<String?>,
    private val grantRead: MutableState<DeviceDetailView?>, private val api: ChiefApi,
    private val deviceId: String, private val computer: MutableState<ComputerView?>,
    private val gaps: MutableState<List<ComputerCapabilityView>>,
    private val detail: MutableState<DeviceDetailView?>,
    private val keys: MutableState<GrantKeys?>
) {
    suspend operator fun invoke() {
        job()
        // Runs only after job returns normally; if job throws, the reload is skipped and the page
        // states keep their earlier values.
        computerPageRead(failure, grantRead, api, deviceId, computer, gaps, detail, keys)
    }
}
