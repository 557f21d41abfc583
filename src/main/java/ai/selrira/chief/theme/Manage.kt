package ai.selrira.chief.theme

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// The manage editor's list surfaces.
public val ManageListWidth: Dp = 960.dp

/// The leading inset of a nested row.
public val RowIndent: Dp = 52.dp

/// The internal horizontal padding of a list row.
public val RowSide: Dp = 14.dp

/// A dropdown that picks one value out of labelled options; entries in `disabled` are shown but not choosable.
@Composable
public fun <T> ManageSelect(
    options: List<Pair<String, T>>,
    selection: T,
    described: String,
    enabled: Boolean = true,
    disabled: Set<T> = emptySet<T>(),
    choose: (T) -> Unit,
) {
    `pre`(options.any { it.second == selection }) { "manageSelect <selection> must be one of the offered <choices>." }
    // The trigger shows no text but the label, so screen readers rely on this description to name
    // it.
    `pre`(described.isNotEmpty()) { "manageSelect <described> must be non-empty." }
    val colors = Chief.colors
    val shape = RoundedCornerShape(8.dp)
    // Kept across recompositions so the menu stays open until an item is picked or it is
    // dismissed.
    val expanded = remember { mutableStateOf(false) }
    // first throws when no option matches; the precondition above rules that out. With duplicate
    // values, the first matching label is shown.
    val selectedLabel = options.first { it.second == selection }.first
    Box(contentAlignment = Alignment.TopStart) {
        // The trigger is announced as a dropdown list, with the selected label as its state.
        Box(
            contentAlignment = Alignment.CenterStart,
            modifier = Modifier
                .heightIn(min = Tokens.Size.target)
                .clickable(enabled = enabled, role = Role.DropdownList) { expanded.value = true }
                .semantics {
                    contentDescription = described
                    stateDescription = selectedLabel
                },
        ) {
            // The outer box carries the touch-target height and the click; this row only draws the
            // 36dp field inside it.
            Row(
                modifier = Modifier
                    .heightIn(min = 36.dp)
                    .background(colors.surface, shape)
                    .border(Tokens.Border.hairline, colors.control, shape)
                    .padding(start = Tokens.Space.s3, end = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight without fill lets a long label shrink to one line, keeping the chevron
                // visible without stretching short labels.
                ChiefText(
                    text = selectedLabel,
                    type = ChiefType.ui.at(14f),
                    color = if (enabled) colors.text else colors.textMuted,
                    modifier = Modifier.weight(1f, fill = false),
                    maxLines = 1,
                )
                ChiefIconView(
                    icon = ChiefIcon.CHEVRON,
                    color = colors.textSecondary,
                    size = 14.dp,
                    modifier = Modifier.rotate(90f),
                )
            }
        }
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.background(colors.surface),
        ) {
            for ((label, value) in options) {
                // Equality decides membership, so a disabled value that is also the selection
                // still shows as selected but cannot be picked again.
                val unavailable = value in disabled
                // Picking closes the menu first, then reports the value, even when it equals the
                // current selection.
                DropdownMenuItem(
                    text = {
                        val enabledColor = if (value == selection) colors.text else colors.textSecondary
                        ChiefText(
                            text = label,
                            type = ChiefType.ui.at(13.5f),
                            color = if (unavailable) colors.textMuted else enabledColor,
                            maxLines = 1,
                        )
                    },
                    onClick = {
                        expanded.value = false
                        choose(value)
                    },
                    modifier = Modifier.semantics { selected = value == selection },
                    enabled = !unavailable,
                )
            }
        }
    }
}
