/*
 * Shows the single chief through ManageList as a one-item list, drawing its row with
 * YourChiefCloudFallback built from the same chief and the model.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.YourChief
import ai.selrira.chief.theme.ManageList
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class ChiefManageSection(private val chief: YourChief, private val model: AgentsModel) {
  @Composable operator fun invoke(scope: ColumnScope) {
    ManageList(listOf(chief)) { YourChiefCloudFallback(chief, model)(it) }
  }
}
