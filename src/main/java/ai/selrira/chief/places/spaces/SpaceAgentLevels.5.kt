package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceFullMode
import ai.selrira.chief.guard.RadioButton
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

// One mode row: a selectable radio entry with its label, description and
// an optional warning line.
@Composable
fun ModeRow(mode: SpaceFullMode, selected: Boolean, warning: String?, choose: () -> Unit) {
    val colors = Chief.colors
    // The minimum height keeps the tap target usable, and an unavailable mode turns off the click.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = Tokens.Space.s4)
            .heightIn(min = Tokens.Size.target)
            .clickable(enabled = mode.available, role = Role.RadioButton, onClick = choose),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.Top,
    ) {
        // Clicks are handled only by the row, which carries the radio role, so the button itself
        // gets no handler and the whole row is a single tap target.
        RadioButton(
            selected = selected,
            onClick = null,
            enabled = mode.available,
            colors = RadioButtonDefaults.colors(selectedColor = colors.accent),
        )
        // The weight gives the text whatever width the button leaves so long lines wrap. The top
        // padding lines the label up with the top-aligned button.
        Column(
            Modifier.weight(1f).padding(top = Tokens.Space.s2),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            ChiefText(mode.label, ChiefType.run { uiStrong.at(14f) }, if (mode.available) colors.text else colors.textMuted)
            // An empty description is skipped so it leaves no blank line or gap.
            if (mode.words.isNotEmpty()) {
                ChiefText(mode.words, ChiefType.run { small.at(13f) }, if (mode.available) colors.textSecondary else colors.textMuted)
            }
            // Why the mode is unavailable, shown beneath its own row
            if (!mode.available) mode.why?.let { ChiefText(it, ChiefType.run { small.at(13f) }, colors.warning) }
            // Optional warning for choosing this mode
            warning?.takeIf { it.isNotEmpty() }?.let { ChiefText(it, ChiefType.run { small.at(13f) }, colors.warning) }
        }
    }
}
