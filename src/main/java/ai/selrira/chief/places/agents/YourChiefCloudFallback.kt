/*
 * Draws the cloud fallback row from the chief and model held by this object.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.YourChief
import androidx.compose.runtime.Composable

class YourChiefCloudFallback(private val chief: YourChief, private val model: AgentsModel) {
  @Composable operator fun invoke(it: YourChief) {
    CloudFallbackRow(chief, model)
  }
}
