package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.client.places.CapOperationWords
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A Cap card with a grant switch: the Cap's title, an optional subtitle, and
 * the list of operations the Cap authorizes.
 */
@Composable
fun CapChoiceCard(
    title: String,
    subtitle: String?,
    operations: List<CapOperationWords>,
    checked: Boolean,
    choose: (Boolean) -> Unit,
) {
    // An empty title fails this precondition before anything is laid out; the subtitle may be
    // null, the title may not.
    pre(title.isNotEmpty()) { "a Cap needs a name" }
    val colors = Chief.colors
    val space = Tokens.Space
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .chiefCard(
                colors = colors,
            )
            .padding(space.s3),
        verticalArrangement = Arrangement.spacedBy(space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(space.s3)) {
            Glyph(ChiefIcon.CAP, size = 32.dp)
            // Weight 1 gives the text column all width left over by the glyph and switch, so the
            // switch stays at the end however long the title is.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                ChiefText(title, ChiefType.ui, colors.text)
                // With a null subtitle no second line is added, and spacedBy adds no 2.dp gap
                // after the title.
                if (subtitle != null) ChiefText(subtitle, ChiefType.small, colors.textSecondary)
            }
            // The switch shows only the caller's checked value; choose receives the requested
            // value, and the switch moves only when the caller passes it back.
            Switch(
                checked = checked,
                onCheckedChange = choose,
                colors = SwitchDefaults.colors(checkedThumbColor = colors.onAccent, checkedTrackColor = colors.accent),
            )
        }
        CapOperationsList(operations)
    }
}
