/*
 * A lazy-list item renderer that shows one agent of a group by position, with a lead marker when
 * that agent is the lead.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatAgentGroup
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Private carried-recipient label renderer.
internal class CarriedAgentLabel(
  private val group: ChatAgentGroup,
  private val lead: String,
  private val labels: Map<String, String>,
  private val colors: Palette,
) : @Composable LazyItemScope.(Int) -> Unit {
  
  @Composable
  override operator fun invoke(`$this$items`: LazyItemScope, index: Int) {
    // index must lie within agentIds, or this throws.
    val agent = group.agentIds[index]
    val marker = if (agent == lead) "Lead · " else ""
    // Falls back to the raw id when labels has no entry, e.g. unlabelled id a1 with lead a1 shows
    // "Lead · a1".
    ChiefText("$marker${labels[agent] ?: agent}", ChiefType.small, colors.textSecondary)
  }
}
