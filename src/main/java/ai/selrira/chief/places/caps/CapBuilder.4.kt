package ai.selrira.chief.places.caps

import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

/** Labelled monospace text field whose minimum height is checked against 40..600 dp. */
@Composable
fun CodeField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean = true,
    height: Int,
) {
    // height must lie within 40..600 dp; the lambda supplies the message used when it does not.
    val minHeight = Drawing.pre(height, 40..600) { "CodeField height out of range" }
    val colors = Chief.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ChiefText(
            text = label,
            style = ChiefType.small.at(13f),
            color = colors.textSecondary,
        )
        // A field that is not enabled takes no edits; otherwise the text passes through unchanged.
        // The height is only a minimum, so the multi-line field can grow past it.
        ChiefField(
            value = value,
            onValueChange = { if (enabled) onChange(it) },
            placeholder = label,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = minHeight.dp),
            singleLine = false,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
            ),
            style = ChiefType.mono.at(12.5f),
        )
    }
}

/**
 * A collapsible affordance: an eyebrow with a trailing chevron that is rotated by 90 degrees
 * when [expanded]. The open/closed state is surfaced to accessibility as a stateDescription.
 */
@Composable
fun Disclosure(
    label: String,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    val colors = Chief.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Size.target)
            .clickable(
                role = Role.Button,
                onClick = { onClick() },
            )
            .semantics {
                role = Role.Button
                // The chevron's rotation is visual only, so the open or closed state is spoken
                // through this description.
                stateDescription = if (expanded) "Expanded" else "Collapsed"
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
        // Weight 1 takes all leftover width, which pushes the chevron to the trailing edge.
        Eyebrow(label, modifier = Modifier.weight(1f))
        // When collapsed, the modifier is passed on unchanged, with no rotation.
        ChiefIconView(
            ChiefIcon.CHEVRON,
            colors.textMuted,
            size = 12.dp,
            modifier = Modifier.run { if (expanded) rotate(90f) else this },
        )
    }
}
