package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp


@Composable
fun ChatReactionChips(
    reactions: List<ChatReactionGroup>,
    selected: String?,
    react: ((String?) -> Unit)?,
    viewer: String?
) {
    // An empty reaction list fails here, so callers must skip the chips when there are no
    // reactions.
    pre(reactions.isNotEmpty()) { "chat reaction chips need a reaction group" }
    val sheets = LocalChatMessageSheets.current
    // The caller hands the reactions over already grouped by emoji.
    val groups = reactions
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        groups.forEach { g ->
            ReactionChip(g, g.emoji == selected, viewer.orEmpty(), react?.let { r -> { group: ChatReactionGroup -> r(group.emoji) } }, sheets)
        }
    }
}

@Composable
fun ChatSelectableWords(content: @Composable () -> Unit) {
    val sheets = LocalChatMessageSheets.current
    // Without a sheets host, text is always selectable. With one, selection is wrapped in only
    // while the host reports it is selecting.
    if (sheets == null || sheets.selecting) {
        SelectionContainer { content() }
    } else {
        content()
    }
}

@Composable
fun ChatDisclosure(
    title: String,
    expanded: Boolean = false,
    stateKey: String? = null,
    content: @Composable () -> Unit
) {
    pre(title.isNotEmpty()) { "chat disclosure needs a title" }
    pre(stateKey == null || stateKey.isNotEmpty()) { "chat disclosure state key cannot be empty" }
    val c = Chief.colors
    // A state key makes the open/closed state survive configuration changes.
    val state = if (stateKey != null) {
        // Changing the state key starts a fresh saved state from `expanded`.
        rememberSaveable(stateKey) { mutableStateOf(expanded) }
    } else {
        // With no state key the state is kept only in memory and keyed on the title, so a new
        // title resets it to `expanded`. In both branches `expanded` is read only when the state
        // is first created.
        remember(title) { mutableStateOf(expanded) }
    }
    val open = state.value
    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = 28.dp)
                .clickable(role = Role.Button, onClick = { state.value = !state.value })
                .semantics {
                    contentDescription = title
                    stateDescription = if (state.value) "Expanded" else "Collapsed"
                    role = Role.Button
                },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ChiefIconView(
                ChiefIcon.CHEVRON,
                tint = c.textSecondary,
                size = 12.dp,
                modifier = Modifier.rotate(if (open) 90f else 0f)
            )
            ChiefText(title, ChiefType.Small, color = c.textSecondary)
        }
        if (open) content()
    }
}
