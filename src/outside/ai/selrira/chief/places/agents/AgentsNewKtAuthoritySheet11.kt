/*
 * Draws one option row in the ceiling-picking sheet: the triple gives the ceiling value, its label
 * and its words, and the row shows as on when that value equals the card's current ceiling.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSetupReview
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class `AgentsNewKtAuthoritySheet11`(private val `$card`: AgentSetupReview.Card, private val `$save`: (JsonObject) -> Unit, private val `$close`: () -> Unit) {
  @Composable
  public operator fun invoke(opt: Triple<String, String, String>) {
    val (ceiling: String, label: String, words: String) = opt
    val on: Boolean = ceiling == `$card`.ceiling
    // Picking the current ceiling just closes the sheet; any other one is saved.
    val pick: () -> Unit = remember(ceiling, `$card`, `$save`, `$close`) {
        { if (ceiling != `$card`.ceiling) `$save`(JsonObject(mapOf("capCeiling" to JsonPrimitive(ceiling))))
          else `$close`() }
    }
    PickLine(label, words, on, pick)
  }
}
