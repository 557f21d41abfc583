/*
 * Draws one page row for a gateway key, naming its system, location and joined agents. Its action
 * slot shows the health pill and a tap opens the keys place.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSystemWords
import ai.selrira.chief.client.places.SystemAgent
import ai.selrira.chief.client.places.SystemKey
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import androidx.compose.runtime.Composable

class GatewayKeyCard(private val openPlace: (Place) -> Unit) {
  @Composable operator fun invoke(key: SystemKey) {
    // Only joined agents are named. Two joined agents, "A" and "B", become "A, B", and none give
    // an empty string.
    val names = key.agents.filter { it.joined }.joinToString(", ") { it.shownName }
    PageRow(
        title = "${key.systemName} at ${key.where}",
        subtitle = "${names.ifEmpty { "No agents added yet" }} · Connected by its public address",
        action = { GatewayHealthPill(AgentSystemWords.health(key), key)() },
        onClick = { openPlace(Place.KEYS) },
    )
  }
}
