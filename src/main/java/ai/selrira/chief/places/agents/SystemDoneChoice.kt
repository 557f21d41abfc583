package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSystemWords
import ai.selrira.chief.client.places.SystemAgent
import ai.selrira.chief.client.places.SystemKey
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.PillTone

import androidx.compose.runtime.Composable

class SystemDoneChoice(
  private val key: SystemKey,
) {
  
  /** One chosen agent, shown as ready: an agent icon, its name and its done line. */
  @Composable
  fun Choice(agent: SystemAgent) {
    // Every agent passed in gets the OK "Ready" pill. The done line is worked out from both the
    // system key and the agent.
    ChoiceRow(
      icon = PlaceIcon.of(ChiefIcon.AGENT),
      title = agent.shownName,
      words = AgentSystemWords.doneLine(key, agent),
      pill = "Ready" to PillTone.OK,
      null,
    )
  }
}
