/*
 * Button content that shows how many recipients the group carries.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatAgentGroup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Private carried-review button label.
internal class CarriedReviewLabel(
  private val group: ChatAgentGroup,
) : @Composable RowScope.() -> Unit {
  
  @Composable
  override operator fun invoke(`$this$TextButton`: RowScope) {
    // Counts every entry of agentIds, duplicates included, e.g. three ids give "Review 3
    // recipients".
    Text("Review ${group.agentIds.size} recipients")
  }
}
