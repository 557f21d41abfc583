/*
 * Renders the cloud-backup row. Its subtitle comes from CloudWords for the current panel. Its
 * switch launches toggleCloudBackup in the given scope and hands over the shared busy, message and
 * cloud states. The switch is disabled whenever busy is true.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.CloudPanel
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.Palette
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The cloud-backup switch row. */
@Composable
private fun CloudPanelRow(panel: CloudPanel, scope: CoroutineScope, api: ChiefApi, model: AgentsModel, colors: Palette, busy: MutableState<Boolean>, saidLink: MutableState<String?>, said: MutableState<String?>, cloud: MutableState<CloudPanel?>) {
    // Read on each composition and used both as the switch state and as a remember key, so the
    // callback always carries the state the row was drawn with.
    val on = CloudWords.isOn(panel)
    // The checked value from the switch is ignored; toggleCloudBackup gets the current state
    // instead.
    PageRow("Chief in the cloud (backup)", subtitle = CloudWords.line(panel), leading = { Icon(Icons.Outlined.Cloud, contentDescription = null) }, hint = "Chief in the cloud (backup)", action = {
        val onCheckedChange: (Boolean) -> Unit = remember(scope, api, model, on) {
            { _: Boolean -> scope.launch { toggleCloudBackup(on, model, api, busy, saidLink, said, cloud) } }
        }
        Switch(on, onCheckedChange, enabled = !busy.value, colors = SwitchDefaults.colors(checkedThumbColor = colors.onAccent, checkedTrackColor = colors.accent))
    })
}
