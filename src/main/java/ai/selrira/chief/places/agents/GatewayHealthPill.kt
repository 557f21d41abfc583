/*
 * Chooses the text and tone of a gateway's status pill from an optional health message and the
 * key's state.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.SystemKey
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import androidx.compose.runtime.Composable

class GatewayHealthPill(private val health: String?, private val key: SystemKey) {
  @Composable operator fun invoke() {
    // Any non-null health text wins; otherwise state "on" gives "Connected" and every other state
    // gives "Not added yet".
    val s = health ?: if (key.state == "on") "Connected" else "Not added yet"
    // The tone is OK only when there is no health text and the state is "on", so any health
    // message shows as WARN.
    StatePill(s, if (health == null && key.state == "on") PillTone.OK else PillTone.WARN)
  }
}
