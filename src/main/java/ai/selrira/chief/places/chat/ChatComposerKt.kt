package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

// region carried chamber
@Composable
fun Carried(thread: ChatThread, composer: ChatThread.Composer, width: Dp) {
    // A negative inset is a drawing contract breach.
    Drawing.pre(width >= 0.dp) { "carried drawn with a negative width" }
    val c = Chief.colors
    // Compose padding rejects negative values, so the width is clamped as well as checked: -4.dp
    // becomes a 0.dp inset instead of a layout exception.
    val inset = Modifier.padding(start = width.coerceAtLeast(0.dp))
    composer.replyToId?.let { id ->
        Row(
            modifier = inset.padding(end = Space.s2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            // Prefer the composer's own label, then the text of the matching message on the loaded
            // page. The generic phrase covers a null page or a target that is not on it.
            val target = composer.replyLabel
                ?: thread.page?.messages?.firstOrNull { it.id == id }?.text
                ?: "the original request"
            ChiefText(
                "Replying to $target",
                ChiefType.small,
                c.textSecondary,
                Modifier.weight(1f),
                maxLines = 2,
            )
            // The minimum height keeps the small text's tap target at TOUCH size.
            Box(
                Modifier
                    .heightIn(min = TOUCH)
                    .clickable(role = Role.Button) {
                        composer.cancelReply()
                    }
                    .padding(horizontal = Space.s2),
                contentAlignment = Alignment.Center,
            ) { ChiefText("Cancel reply", ChiefType.small, c.accentText) }
        }
    }
    composer.replyDestination?.let { destination ->
        ChiefText(
            "Reply destination: $destination",
            ChiefType.small,
            c.textSecondary,
            inset,
        )
    }
    composer.continuation?.let { continuation ->
        Row(
            modifier = inset.padding(end = Space.s2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            ChiefIconView(ChiefIcon.REFRESH, c.textSecondary, Size.iconSmall)
            ChiefText(
                "Continuation attached · ${continuation.label}",
                ChiefType.small,
                c.textSecondary,
                Modifier.weight(1f),
                maxLines = 1,
            )
            Box(
                Modifier
                    .heightIn(min = TOUCH)
                    .clickable(role = Role.Button) {
                        composer.removeContinuation()
                    }
                    .padding(horizontal = Space.s2),
                contentAlignment = Alignment.Center,
            ) { ChiefText("Remove", ChiefType.small, c.accentText) }
        }
    }
    // Each strip gets its own scroll state, so scrolling the chips does not move the mentions row.
    if (composer.chips.isNotEmpty()) {
        Row(
            modifier = inset.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            composer.chips.forEach { chip ->
                ComposerChip(
                    chip.title,
                    if (chip.projectId == null) ChiefIcon.DOC else ChiefIcon.WORK,
                    "Remove ${chip.title}",
                    { composer.removeChip(chip) },
                )
            }
            Box(
                Modifier
                    .heightIn(min = TOUCH)
                    .clickable(role = Role.Button) {
                        composer.clearChips()
                    }
                    .padding(horizontal = Space.s2),
                contentAlignment = Alignment.Center,
            ) { ChiefText("Remove all context", ChiefType.small, c.textSecondary) }
        }
    }
    // The row appears when there is a Chief mention, other mentions, or both.
    if (composer.chiefMention != null || composer.mentions.isNotEmpty()) {
        Row(
            modifier = inset.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            composer.chiefMention?.let { title ->
                ComposerChip(
                    title,
                    null,
                    "Remove mention of your Chief",
                    { composer.removeChiefMention() },
                )
            }
            composer.mentions.forEach { choice ->
                ComposerChip(
                    ChatThread.token(choice),
                    null,
                    "Remove mention of ${choice.label}",
                    { composer.removeMention(choice) },
                )
            }
        }
    }
    // Maps agentId to "name · participant", e.g. "Scout · Ana". If two participants list the same
    // agentId, toMap keeps the later entry.
    composer.agentGroup?.let { group ->
        val names = thread.participants
            .flatMap { participant ->
                participant.agents.map { agent ->
                    agent.agentId to "${agent.name} · ${participant.name}"
                }
            }
            .toMap()
        Box(modifier = inset, contentAlignment = Alignment.TopStart) {
            ComposerChip(
                "@agents",
                ChiefIcon.AGENT,
                "Remove @agents",
                { composer.removeAgentGroup() },
            )
        }
        // Keyed on the group, so a different group starts with the dialog closed.
        var sheet by remember(group) { mutableStateOf(false) }
        val lead = group.leadAgentId
        // With no lead, neither the lead line nor any "· lead" suffix appears in the list.
        if (lead != null) {
            ChiefText(
                "Lead · ${names[lead] ?: lead}",
                ChiefType.small,
                c.textSecondary,
                inset,
            )
        }
        // The count includes every id in the group, whether or not it resolves to a name.
        TextButton(onClick = { sheet = true }, modifier = inset) {
            ChiefText("${group.agentIds.size} agents", ChiefType.small, Chief.colors.accentText)
        }
        if (sheet) AlertDialog(
            onDismissRequest = { sheet = false },
            confirmButton = {
                TextButton(
                    onClick = { sheet = false },
                    content = { ChiefText("Done", ChiefType.small, Chief.colors.accentText) },
                )
            },
            title = { ChiefText("Agent group", ChiefType.small, Chief.colors.textSecondary) },
            text = {
                LazyColumn {
                    // Rows are built by index into agentIds; the lead is marked and accented in
                    // place, not moved to the top.
                    items(group.agentIds.size) { item ->
                        val id = group.agentIds[item]
                        ChiefText(
                            if (id == lead) "${names[id] ?: id} · lead" else names[id] ?: id,
                            ChiefType.small,
                            if (id == lead) c.accentText else c.textSecondary,
                        )
                    }
                }
            },
        )
    }
    // Shown only in group mode; the count may be zero.
    if (composer.groupMode) ChiefText(
        "${composer.groupRecipients.size} selected sessions",
        ChiefType.small,
        c.textSecondary,
        inset,
    )
}
// endregion
