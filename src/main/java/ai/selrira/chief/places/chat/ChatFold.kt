/*
 * Decides when a shared agent message is long enough to fold, and draws such a message clipped
 * under a toggle button. lines estimates rows by splitting on newlines and wrapping every 80 code
 * points, folds applies a chain of exclusions before comparing that estimate with 12, and facts
 * merges agent facts from participants and spaces into one map. ChatFoldable clips its content to
 * eight line heights until the user opens it, and keeps the open flag per message id.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatParticipant
import ai.selrira.chief.client.places.SpacePeople
import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.theme.AgentFacts
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ChatFold {
    /**
     * Each segment counts as at least one row plus one per started 80 code points; "a\n" followed
     * by 170 characters gives 1 + (170 + 79) / 80 = 1 + 3 = 4 rows.
     */
    fun lines(text: String): Int {
        var rows = 0
        for (segment in text.split("\n")) {
            rows += maxOf(1, (segment.codePointCount(0, segment.length) + 79) / 80)
        }
        // Holds even for an empty text, because split returns at least one segment and each adds
        // at least one row.
        check(ContractKind.POSTCONDITION, rows >= 1) { "a text takes at least a line" }
        return rows
    }

    /**
     * Returns true only for a shared message from a non-chief agent without cloud evidence, run
     * entry, run summary or alert, not addressed to the selected person, outside search, and
     * estimated above 12 rows.
     */
    fun folds(
        message: ThreadMessage,
        speaker: ChatSpeaker,
        selected: String?,
        facts: AgentFacts?,
        searching: Boolean,
    ): Boolean {
        val agent = speaker as? ChatSpeaker.Agent ?: return false
        if (message.role != ThreadMessage.Role.SHARED) return false
        if (agent.chief) return false
        if (facts?.isChief == true) return false
        if (message.evidence.fromCloud) return false
        if (message.runEntry != null) return false
        if (message.runSummary != null) return false
        if (message.operationalAlert != null) return false
        // Only the selection is lowercased here; mentions and recipients are compared as they are
        // stored.
        val target = selected?.lowercase()
        if (target != null) {
            if (target in message.personMentions) return false
            if (message.intendedHumanRecipients?.contains(target) == true) return false
        }
        if (searching) return false
        // Strictly above 12, so a 12-row message stays unfolded and a 13-row one folds.
        return lines(message.text) > 12
    }

    /**
     * When an id appears both among participants and in spaces, the space's facts overwrite the
     * participant's, because spaces are written second.
     */
    fun facts(
        spaces: Collection<SpacePeople>,
        participants: List<ChatParticipant>,
    ): Map<String, AgentFacts> {
        val result = HashMap<String, AgentFacts>()
        for (participant in participants) {
            for (agent in participant.agents) {
                result[agent.agentId] = AgentFacts(
                    kind = agent.kind,
                    wake = agent.wake,
                    face = agent.face,
                )
            }
        }
        for (space in spaces) {
            for (agent in space.agents) {
                // Only space ids are lowercased here, and the postcondition below also checks the
                // participant ids as given.
                val id = agent.id.lowercase()
                result[id] = AgentFacts(
                    kind = agent.kind,
                    wake = agent.wake,
                    face = agent.face,
                )
            }
        }
        post(result.keys.all { it == it.lowercase() }) { "agents by Core's id, lowercased" }
        return result
    }
}

/** Shows a message folded to eight lines of [line] height, with a button
 *  under it that opens and closes the fold. When [foldable] is false the
 *  content is shown as is.
 *
 *  Keyed by message id so opening one does not open the next; clipped rather
 *  than ellipsised. */
@Composable fun ChatFoldable(id: String, foldable: Boolean, line: Float = ChiefType.voice.line, content: @Composable () -> Unit) {
  pre(id.isNotEmpty()) { "a message by its id" }
  if (!foldable) { content(); return }
  // Drawing.pre checks the range and returns the value that sizes the fold; with line = 20 the cap
  // is 160 sp, converted to dp by the current density.
  val checkedLine = Drawing.pre(line, 12f..48f) { "a line is 12 to 48 sp" }
  var open by remember(id) { mutableStateOf(false) }
  // Eight lines of the message's line height.
  val toDp = LocalDensity.current.run { (checkedLine * 8f).sp.toDp() }
  Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
    // A folded message is capped at eight lines and clipped to that height.
    Box(if (open) Modifier.fillMaxWidth()
        else Modifier.fillMaxWidth().heightIn(max = toDp).clipToBounds(),
        contentAlignment = Alignment.TopStart) { content() }
    ChiefButton(onClick = { open = !open }, kind = ButtonKind.QUIET, true) {
      ButtonText(if (open) "Show less" else "Show more")
    }
  }
}
