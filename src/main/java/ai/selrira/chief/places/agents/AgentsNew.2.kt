package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/** A tappable row with a title, an optional second line and a trailing chevron. */
@Composable
internal fun ChoiceLine(title: String, line: String, open: () -> Unit) {
    // An empty title fails this precondition.
    pre(title.isNotEmpty()) { "a destination row needs a name" }
    val colors = Chief.colors
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = Size.target)
            .clickable(role = Role.Button, onClick = open)
            .padding(horizontal = Space.s4, vertical = Space.s3),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            ChiefText(title, ChiefType.uiStrong, colors.text)
            // An empty second line is skipped, so a one-line row stays centred on its title.
            if (line.isNotEmpty()) ChiefText(line, ChiefType.small, colors.textSecondary)
        }
        ChiefText("›", ChiefType.ui, colors.textMuted)
    }
}

/** A radio-style row with a title, an optional second line and a check mark when selected. */
@Composable
internal fun PickLine(title: String, line: String?, selected: Boolean, onClick: () -> Unit) {
    pre(title.isNotEmpty()) { "a create row needs a name" }
    val colors = Chief.colors
    // The minimum height keeps the tap area at the target size even with one line.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = Size.target)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics {
                // Screen readers get the selection state from this, because the check mark is
                // drawn only when selected.
                stateDescription = if (selected) "selected" else "not selected"
            }
            .padding(horizontal = Space.s4, vertical = Space.s3),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
        // The weighted column takes all width left, keeping the check mark at the end edge.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            ChiefText(title, ChiefType.uiStrong, colors.text)
            // Only null hides the second line here, so an empty string still takes a text slot and
            // its spacing.
            if (line != null) ChiefText(line, ChiefType.small, colors.textSecondary)
        }
        if (selected) ChiefText("✓", ChiefType.uiStrong, colors.accentText)
    }
}
