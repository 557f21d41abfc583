package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgentChoice
import ai.selrira.chief.client.places.SpaceAgentLevels
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Where one agent may reach: its own system rows when it has them, otherwise the here and
 * memory offers followed by one row for folders and the full computer.
 */
@Composable
fun LevelChoice(
  spaces: SpacesModel,
  levels: SpaceAgentLevels,
  agent: SpaceAgentChoice,
  /** Opens the agent drill-in. */
  open: (String) -> Unit,
) {
  // Fails when the agent is missing from the offered set, before anything is drawn.
  pre(levels.agents.any { it.agent == agent.agent }) { "LevelChoice: the agent is not in the offered agent set" }
  val colors = Chief.colors
  // A grant advisory shows under the choices it belongs to.
  var grantMessage by remember(agent.agent) { mutableStateOf<String?>(null) }
  // A null result clears the advisory. Any other result replaces it with the Settings note. The
  // message is keyed to the agent, so switching agents drops it.
  val ownHands = rememberOwnHands {
    grantMessage =
      if (it == null) null
      else "Letting Chief work there is Settings' gate. Onboarding asks only when it measures the machine."
  }

  Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(2.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    val system = agent.system
    if (system != null) {
      // The agent's own system rows.
      SystemRows(spaces, levels, agent, system, ownHands, open)
      grantMessage?.let { ChatNote(it, NoteTone.WARN) }
    } else {
    val why = LevelChoiceWords.why(agent)
    if (LevelChoiceWords.staysHere(agent)) {
      // Stays-here agents have no chooser; they answer where they're asked.
      ChiefText("Here · Answer in this space only", ChiefType.ui.at(14.5f), colors.text)
      if (why != null) WhyLine(why.first, why.second)
      ReachNote(agent.offer("here")?.warning)
    } else {
      // Only a level granted in this space counts as the active one.
      val activeLevel = if (agent.here) agent.level?.level else null
      // Grants a level chosen in this space.
      val grantOnScreen: (String) -> Unit = { granted ->
        if (granted != activeLevel) {
          // Choosing the level that is already active sends nothing. The own-hands handler goes
          // along only for full_computer.
          spaces.chooseLevel(
            levels,
            agent.agent,
            granted,
            if (granted == "full_computer") ownHands else null,
            onDenied = {
              grantMessage = "Letting Chief work there asks the Mac and needs approval first."
            },
          )
        }
      }
      for (level in listOf("here", "memory")) {
        // A level that is not offered, or is offered but unavailable, gets no row and no warning.
        val offer = agent.offer(level)?.takeIf { it.available } ?: continue
        ChoiceLine(
          title = offer.name,
          subtitle = if (level == "here") "Answer in this space only" else "And from what's shared here",
          active = offer.level == activeLevel,
          enabled = !spaces.acting,
          onClick = { grantOnScreen(offer.level) },
        )
        ReachNote(offer.warning, Modifier.padding(start = Space.s1))
      }
      // Folders and Full computer share one row that opens the agent drill-in.
      val reachable = listOfNotNull(agent.offer("folders"), agent.offer("full_computer")).filter { it.available }
      if (reachable.isNotEmpty()) {
        // Tapping this row opens the drill-in and grants nothing. It reads as active for either
        // level.
        ChoiceLine(
          title = "Folders or Full computer ›",
          subtitle = LevelChoiceWords.foldersSub(LevelChoiceWords.computerName(agent, levels)),
          active = activeLevel == "folders" || activeLevel == "full_computer",
          enabled = !spaces.acting,
          onClick = { open("folders") },
        )
        // One warning per available level, so a row can carry two notes.
        for (offer in reachable) {
          ReachNote(offer.warning, Modifier.padding(start = Space.s1))
        }
      }
      // When some offers are not shown, say why.
      val canReach = listOf("here", "memory").count { agent.offer(it)?.available == true }
      // Every offer counts toward the total, including unavailable ones and levels outside these
      // four. With four offers of which only here and folders are available, 1 + 1 < 4, so the why
      // line shows.
      val clipped = reachable.size + canReach < agent.offers.size
      if (clipped && why != null) WhyLine(why.first, why.second)
      grantMessage?.let { ChatNote(it, NoteTone.WARN) }
    }
    }
  }
}
