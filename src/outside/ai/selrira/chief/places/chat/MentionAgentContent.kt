/*
 * Builds an agent's entry as a column of three rows: the agent name, the participant's name, then
 * either a level chip or a text line. The name gets a " · Selected" suffix when the composer's
 * mentions already hold this agent's choice. The injected lookups, each keyed by agent id, decide
 * the third row.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.AgentLevel
import ai.selrira.chief.client.places.ChatParticipant
import ai.selrira.chief.client.places.ChatParticipantAgent
import ai.selrira.chief.places.access.LevelChip
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

class MentionAgentContent(
	private val threadComposer: ChatThread.Composer,
	private val agent: ChatParticipantAgent,
	private val participant: ChatParticipant,
	private val colors: Palette,
	private val readsWhen: (String) -> String?,
	private val levelOf: (String) -> AgentLevel?,
	private val levelLine: (String) -> String?,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
			// Selection is a plain membership test, so the marker appears only when mentions
			// contain a value equal to this agent-and-participant choice.
			val chosen = ChatPeopleWords.choice(agent, participant) in threadComposer.mentions
			val name = ChatPeopleWords.agentName(agent, participant)
			ChiefText(if (chosen) "$name · Selected" else name, ChiefType.ui, color = colors.text)
			ChiefText(participant.name, ChiefType.small, color = colors.textSecondary)
			// A "reads when" line takes precedence over the level chip.
			val level = if (readsWhen(agent.agentId) == null) levelOf(agent.agentId) else null
			if (level != null) {
				Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
					LevelChip(level, null)
					// When the level's words are empty, the chip is shown on its own.
					if (level.words.isNotEmpty()) {
						ChiefText(level.words, ChiefType.small, color = colors.textSecondary)
					}
				}
			} else {
				// Reached when readsWhen gave a value or levelOf gave null, so the first non-null
				// of readsWhen, levelLine and agentReach is shown; e.g. both lookups null falls
				// through to levelLine.
				val line = readsWhen(agent.agentId)
					?: levelLine(agent.agentId)
					?: ChatPeopleWords.agentReach(agent, participant)
				ChiefText(line, ChiefType.small, color = colors.textSecondary)
			}
		}
	}
}
