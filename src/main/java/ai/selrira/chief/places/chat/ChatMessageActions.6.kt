package ai.selrira.chief.places.chat

import ai.selrira.chief.guard.combinedClickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp


// Read-only selectable copy of a message, with a button to quote the selected part.
@Composable
fun ChatQuoteSelection(
    text: String,
    onClose: () -> Unit,
    onQuote: (selected: String) -> Unit,
) {
    val colors = Chief.colors
    // Keyed on colors as well as text, so the styled copy follows a theme change.
    val value = remember(text, colors) { Markdown.selection(text, colors) }
    // Keyed on value, so any change of text or theme colors rebuilds the field and clears the
    // current selection.
    var state by remember(value) { mutableStateOf(TextFieldValue(value)) }
    // Selection can run backwards when dragged right to left, so min and max keep the substring in
    // range. A collapsed cursor yields an empty string, which disables Quote.
    val selected = state.text.substring(
        state.selection.min,
        state.selection.max,
    )
    Column(
        Modifier.fillMaxWidth().padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChiefText("Select text", style = ChiefType.uiStrong, color = colors.text)
            ChiefButton(onClose, kind = ButtonKind.QUIET, compact = true) { Text("Done") }
        }
        // Even though the field is read-only, onValueChange must store the new value or the
        // selection handles never move.
        BasicTextField(
            value = state,
            onValueChange = { state = it },
            readOnly = true,
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 360.dp),
            textStyle = ChiefType.body.text.copy(color = colors.text),
        )
        ChiefButton(
            onClick = { onQuote(selected) },
            enabled = selected.isNotBlank(),
        ) { Text("Quote") }
    }
}

// A single reaction chip: emoji and count; tap toggles the reaction, long-press shows who reacted.
@Composable
fun ReactionChip(
    group: ChatReactionGroup,
    mine: Boolean,
    me: String,
    onToggle: ((ChatReactionGroup) -> Unit)?,
    sheets: ChatMessageSheets?,
) {
    val colors = Chief.colors
    // 50 is a percentage of the smaller side, giving pill-shaped ends at any chip size.
    val shape = RoundedCornerShape(50)
    val names = ChatReactions.names(group.reactions, me)
    // For example, 3 reactions give the emoji, then "3, ", then the names list.
    val semantics = "${group.emoji} ${group.reactions.size}, $names"
    // A null lambda leaves long-press off entirely when no sheets are supplied.
    val whoReacted: (() -> Unit)? = if (sheets == null) null else {
        { sheets.reactions = group.emoji }
    }
    val toggle: (() -> Unit)? = if (onToggle == null) null else {
        { onToggle(group) }
    }
    // Tapping falls back to the who-reacted sheet, or does nothing.
    val onClick: () -> Unit = toggle ?: whoReacted ?: {}
    Row(
        Modifier
            .background(
                if (mine) colors.accentSoft else colors.subtle,
                shape,
            )
            .border(
                Tokens.Border.hairline,
                if (mine) colors.accentLine else colors.line,
                shape,
            )
            .combinedClickable(
                onClickLabel = if (onToggle == null) {
                    "Who reacted"
                } else if (mine) {
                    "Remove your reaction"
                } else {
                    "React with ${group.emoji}"
                },
                role = Role.Button,
                onLongClickLabel = "Who reacted",
                onLongClick = whoReacted,
                onClick = onClick,
            )
            .semantics {
                contentDescription = semantics
                // Lets accessibility services announce whether the user's own reaction is in this
                // group.
                selected = mine
            }
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChiefText(group.emoji, style = ChiefType.ui.at(15f), color = colors.text, maxLines = 1)
        ChiefText(
            "${group.reactions.size}",
            style = ChiefType.small.at(12f).tabular(),
            color = if (mine) colors.accentText else colors.textSecondary,
            maxLines = 1,
        )
    }
}
