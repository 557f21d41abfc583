package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatParticipant
import ai.selrira.chief.client.places.ChatParticipantAgent
import ai.selrira.chief.client.places.Machine
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.client.places.AgentLevel
import ai.selrira.chief.client.places.ChatBringable
import ai.selrira.chief.places.access.LevelChip
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.launch

/** The `@` button of the composer and the mention menu it opens. */
@Composable
fun MentionMenu(
    thread: ChatThread,
    composer: ChatThread.Composer,
    machines: List<Machine>,
    /** When set, the button drops its background and shows a slightly larger `@`. */
    highlighted: Boolean,
    expanded: Boolean,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    onClose: () -> Unit,
    readsWhen: (String) -> String?,
    isGuest: (String) -> Boolean,
    levelLine: (String) -> String?,
    levelOf: (String) -> AgentLevel?,
) {
    val palette = Chief.colors
    val scope = rememberCoroutineScope()

    // Whether secondary machines, bringables and agents are listed too.
    var showAdvanced by remember { mutableStateOf(false) }

    // Everyone but you, and every agent except your own assistant, paired with its owner.
    val others = thread.participants.filter { !it.you }
    // Agents of every participant are included, your own non-assistant agents too. The owner is
    // kept because the mention choice is built from both agent and owner.
    val theirAgents = thread.participants.flatMap { owner ->
        owner.agents.filterNot { it.yours && it.kind == "assistant" }.map { owner to it }
    }

    Box {
        // The outer box gives the touch target its full size. The inner 40dp circle is only the
        // visible button.
        Box(
            modifier = Modifier
                .size(TOUCH)
                .clickable(role = Role.Button, onClick = onOpen)
                .semantics {
                    testTag = "places.chat.composer-mention"
                    contentDescription = "Your Chief and other agents taking part"
                },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .size(40.dp)
                    .background(
                        color = if (highlighted) Color.Transparent else palette.subtle,
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                ChiefIconView(
                    icon = ChiefIcon.AT,
                    tint = palette.textSecondary,
                    size = if (highlighted) 19.dp else 18.dp,
                )
            }
        }

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismiss,
            modifier = Modifier
                .heightIn(max = 440.dp)
                .background(palette.surface),
            properties = PopupProperties(
                focusable = ComposerMenuPolicy.menuNeedsWindowFocus(
                    ComposerMenu.MENTION, wantsFocus = false),
            ),
        ) {
            // Only offered when the thread is bound to a space.
            if (thread.boundSpace != null) {
                DropdownMenuItem(
                    text = { yourChiefLabel(palette) },
                    onClick = { composer.previewAgents(); onClose() },
                )
            }
            Eyebrow("Your Chief", Modifier.padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s1))

            // Offered when your own assistant takes part.
            if (thread.participants.any { participant -> participant.you && participant.agents.any { it.kind == "assistant" } }) {
                // With no device ID, setChief targets your assistant. The machine items below pass
                // a specific deviceId.
                DropdownMenuItem(
                    text = { assistantLabel(palette) },
                    onClick = { composer.setChief(true); onClose() },
                )
            }

            if (showAdvanced) {
                machines.forEach { machine ->
                    DropdownMenuItem(
                        text = { machineLabel(machine, palette) },
                        onClick = { composer.setChief(true, machine.deviceId); onClose() },
                    )
                }
            }
            // Primary bringables always show; the others only while advanced items are shown.
            val bringable = thread.bring.filter { it.primaryIdentity || showAdvanced }
            bringable.forEach { target ->
                DropdownMenuItem(
                    text = { bringableLabel(target, palette) },
                    onClick = { scope.launch { thread.bring(target) }; onClose() },
                )
            }

            // The toggle only appears when it would reveal something.
            val hasMore = machines.isNotEmpty() ||
                theirAgents.any { !it.second.primaryIdentity } ||
                thread.bring.any { !it.primaryIdentity }
            // Each term matches something showAdvanced reveals: machines, non-primary bringables,
            // and non-primary agents. Without any of them the toggle would change nothing.
            if (hasMore) {
                // This item flips showAdvanced and leaves the menu open, so the extra items appear
                // in place. The flag is kept in remember, so it is not cleared when the menu
                // closes and reopens.
                DropdownMenuItem(
                    text = { advancedLabel(palette, showAdvanced) },
                    onClick = { showAdvanced = !showAdvanced },
                )
            }

            if (others.isNotEmpty()) {
                Eyebrow("People", Modifier.padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s1))
                // Picking a person toggles the mention and leaves the menu open, so several people
                // can be added or removed in one visit.
                others.forEach { person ->
                    DropdownMenuItem(
                        text = { participantLabel(person, composer, palette, isGuest) },
                        onClick = {
                            val choice = ChatPeopleWords.choice(person)
                            if (choice in composer.mentions) composer.unmention(choice) else composer.mention(choice)
                        },
                    )
                }
            }

            if (theirAgents.isNotEmpty()) {
                Eyebrow("Agents taking part", Modifier.padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s1))
                // An agent with a read time from readsWhen stays listed even while advanced items
                // are hidden, so agents that have read the thread never drop out of view.
                val shown = theirAgents.filter { (_, agent) ->
                    agent.primaryIdentity || showAdvanced || readsWhen(agent.agentId) != null
                }
                // Agents that don't accept messages are still listed but disabled, so they show as
                // taking part without being selectable.
                shown.forEach { (owner, agent) ->
                    DropdownMenuItem(
                        text = { agentLabel(agent, owner, composer, palette, readsWhen, levelOf, levelLine) },
                        onClick = {
                            val choice = ChatPeopleWords.choice(agent, owner)
                            if (choice in composer.mentions) composer.unmention(choice) else composer.mention(choice)
                        },
                        enabled = agent.acceptsMessages,
                    )
                }
            }

            DropdownMenuItem(
                text = { closeLabel(palette) },
                onClick = onClose,
            )
        }
    }
}

// The menu's rows, in the plain ui style.
@Composable
private fun yourChiefLabel(colors: Palette) = ChiefText("Mention your Chief", ChiefType.ui, color = colors.text)

@Composable
private fun assistantLabel(colors: Palette) = ChiefText("Your Chief", ChiefType.ui, color = colors.text)

// A null machine name falls back, giving "Your Chief on your machine".
@Composable
private fun machineLabel(machine: Machine, colors: Palette) =
    ChiefText("Your Chief on ${machine.name ?: "your machine"}", ChiefType.ui, color = colors.text)

@Composable
private fun bringableLabel(bringable: ChatBringable, colors: Palette) =
    ChiefText(if (bringable.agent == "chief") bringable.line else "Add ${bringable.line}", ChiefType.ui, color = colors.text)

@Composable
private fun advancedLabel(colors: Palette, showing: Boolean) =
    ChiefText(if (showing) "Fewer choices" else "More choices", ChiefType.ui, color = colors.textSecondary)

@Composable
private fun closeLabel(colors: Palette) = ChiefText("Close", ChiefType.ui, color = colors.textSecondary)

/**
 * Mention-list row for a person. The " · Selected" suffix shows only when this participant's
 * choice is already in the composer's mentions.
 */
@Composable
private fun participantLabel(participant: ChatParticipant, composer: ChatThread.Composer, colors: Palette, isGuest: (String) -> Boolean) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val chosen = ChatPeopleWords.choice(participant) in composer.mentions
        ChiefText(if (chosen) "${participant.name} · Selected" else participant.name, ChiefType.ui, color = colors.text)
        // A null handle skips the handle line.
        participant.handle?.let { ChiefText(it, ChiefType.small, color = colors.textSecondary) }
        // The guest line sits below the handle, so a guest row can have up to three lines.
        if (isGuest(participant.userId)) {
            ChiefText("Guest · name not verified", ChiefType.small, color = colors.textSecondary)
        }
    }
}

/**
 * Mention-list row for an agent: a name line, then the participant's name, then one line of
 * detail.
 */
@Composable
private fun agentLabel(
    agent: ChatParticipantAgent,
    participant: ChatParticipant,
    composer: ChatThread.Composer,
    colors: Palette,
    readsWhen: (String) -> String?,
    levelOf: (String) -> AgentLevel?,
    levelLine: (String) -> String?,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val chosen = ChatPeopleWords.choice(agent, participant) in composer.mentions
        val name = ChatPeopleWords.agentName(agent, participant)
        ChiefText(if (chosen) "$name · Selected" else name, ChiefType.ui, color = colors.text)
        ChiefText(participant.name, ChiefType.small, color = colors.textSecondary)
        // A "reads when" line takes precedence over the level chip.
        val level = if (readsWhen(agent.agentId) == null) levelOf(agent.agentId) else null
        if (level != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                LevelChip(level, null)
                // When the level has empty words, only the chip is shown.
                if (level.words.isNotEmpty()) ChiefText(level.words, ChiefType.small, color = colors.textSecondary)
            }
        } else {
            // The reads-when line, then the level line, then the agent's reach: some detail always shows.
            val line = readsWhen(agent.agentId) ?: levelLine(agent.agentId) ?: ChatPeopleWords.agentReach(agent, participant)
            ChiefText(line, ChiefType.small, color = colors.textSecondary)
        }
    }
}
